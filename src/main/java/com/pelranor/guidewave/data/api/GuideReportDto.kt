/*
 * Holds a guide report decoded by kotlinx.serialization: a period label, totals, daily points and
 * recent tours.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the daily or recent_tours JSON keys are missing, those fields decode as empty lists.
 */
@Serializable
data class GuideReportDto(
    val period: String,
    val totals: GuideReportTotalsDto,
    val daily: List<DailyPointDto> = emptyList(),
    @SerialName("recent_tours") val recentTours: List<RecentTourDto> = emptyList(),
)
