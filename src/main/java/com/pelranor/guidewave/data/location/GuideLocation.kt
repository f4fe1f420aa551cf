package com.pelranor.guidewave.data.location

/** A single location fix. */
data class GuideLocation(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float? = null,
)
