package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of the reports' recent tours. */
@Serializable
data class RecentTourDto(
    val id: String,
    val title: String? = null,
    val status: String? = null,
    @SerialName("duration_minutes") val durationMinutes: Int = 0,
    @SerialName("peak_participants") val peakParticipants: Int = 0,
)
