/*
 * Serializable subscription snapshot of a period, optional plan, usage and two flags read from
 * snake_case keys.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing plan or can_buy_extra_minutes decodes as null or false, but a missing usage or
 * can_start_tour makes decoding fail.
 */
@Serializable
data class SubscriptionDto(
    val period: String,
    val plan: PlanDto? = null,
    val usage: UsageDto,
    @SerialName("can_start_tour") val canStartTour: Boolean,
    @SerialName("can_buy_extra_minutes") val canBuyExtraMinutes: Boolean = false,
)
