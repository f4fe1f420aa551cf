/*
 * Holds a finished tour's duration in minutes and peak participant count, read from snake_case
 * JSON keys.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TourEndedDto(
    @SerialName("duration_minutes") val durationMinutes: Int,
    @SerialName("peak_participants") val peakParticipants: Int,
)
