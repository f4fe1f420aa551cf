package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A plan with its monthly price and usage limits. */
@Serializable
data class PlanDto(
    val id: Long,
    val name: String,
    @SerialName("price_monthly") val priceMonthly: Double = 0.0,
    val currency: String = "EGP",
    @SerialName("monthly_tour_minutes") val monthlyTourMinutes: Int,
    @SerialName("extra_minute_price") val extraMinutePrice: Double? = null,
    @SerialName("max_listeners_per_tour") val maxListenersPerTour: Int,
    @SerialName("max_guides") val maxGuides: Int,
)
