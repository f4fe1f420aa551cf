package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-guide tour activity. */
@Serializable
data class GuideActivityDto(
    @SerialName("guide_id") val guideId: Long,
    val name: String,
    @SerialName("tours_count") val toursCount: Int,
    @SerialName("last_tour_at") val lastTourAt: String? = null,
)
