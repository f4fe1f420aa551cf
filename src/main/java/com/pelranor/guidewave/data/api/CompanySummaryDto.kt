/*
 * Serializable company summary that reads tour counts from snake_case keys and holds a list of
 * GuideActivityDto entries.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompanySummaryDto(
    @SerialName("total_tours")  val totalTours: Int,
    @SerialName("active_tours") val activeTours: Int,
    val guides: List<GuideActivityDto>
)
