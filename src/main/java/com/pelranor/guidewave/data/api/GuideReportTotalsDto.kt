/*
 * Holds a guide's report totals decoded from snake_case JSON keys. Every count defaults to zero,
 * so a key missing from the payload decodes as 0 instead of failing.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuideReportTotalsDto(
    @SerialName("tours_total") val toursTotal: Int = 0,
    @SerialName("tours_this_period") val toursThisPeriod: Int = 0,
    @SerialName("active_tours") val activeTours: Int = 0,
    @SerialName("minutes_this_period") val minutesThisPeriod: Int = 0,
    @SerialName("avg_tour_minutes") val avgTourMinutes: Int = 0,
    @SerialName("peak_participants") val peakParticipants: Int = 0,
)
