package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Usage-pool state for the authenticated user.
 *
 * `tour_minutes_used` is the only required field; the rest are optional and
 * default to `0` or `null` when the payload omits them.
 */
@Serializable
data class UsageDto(
    @SerialName("tour_minutes_used") val tourMinutesUsed: Int,
    @SerialName("extra_minutes_purchased") val extraMinutesPurchased: Int = 0,
    @SerialName("total_minutes_allowance") val totalMinutesAllowance: Int? = null,
    @SerialName("tour_minutes_remaining") val tourMinutesRemaining: Int? = null,
    @SerialName("guides_used") val guidesUsed: Int? = null,
    @SerialName("guides_remaining") val guidesRemaining: Int? = null,
)
