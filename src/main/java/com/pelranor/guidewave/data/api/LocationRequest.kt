package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The guide's current position for a tour; a null accuracy_m is left out when encoding. */
@Serializable
data class LocationRequest(
    val lat: Double,
    val lng: Double,
    @SerialName("accuracy_m") val accuracyM: Float? = null,
    @SerialName("local_mode_active") val localModeActive: Boolean = false,
)
