/*
 * Describes a tour as JSON for kotlinx.serialization, mapping snake_case keys onto these
 * properties; only id, status and join_code are required, while absent lists, count and pause flag
 * decode as empty, zero and false.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent key and an explicit JSON null both decode to null for title and the two timestamps.
 */
@Serializable
data class TourDto(
    val id: String,
    val title: String? = null,
    val status: String,
    @SerialName("join_code") val joinCode: String,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("participants_count") val participantsCount: Int = 0,
    @SerialName("raised_hands") val raisedHands: List<RaisedHandDto> = emptyList(),
    val listeners: List<ListenerDto> = emptyList(),
    @SerialName("tourist_locations") val touristLocations: List<TouristLocationDto> = emptyList(),
    @SerialName("is_paused") val isPaused: Boolean = false,
)
