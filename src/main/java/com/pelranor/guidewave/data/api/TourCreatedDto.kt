/*
 * Serializable record of a created tour with its join URL, LiveKit URL, guide token and room;
 * snake_case JSON keys map to camelCase properties.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TourCreatedDto(
    val tour: TourDto,
    @SerialName("join_url") val joinUrl: String,
    @SerialName("livekit_url") val livekitUrl: String,
    @SerialName("guide_token") val guideToken: String,
    val room: String,
)
