/*
 * Holds one decoded tourist location: identity, lat and lng must be present, while name and
 * updated_at may be omitted.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TouristLocationDto(
    val identity: String,
    val name: String = "",
    val lat: Double,
    val lng: Double,
    @SerialName("updated_at") val updatedAt: String? = null
)
