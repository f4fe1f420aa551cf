package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

/** A listener asking to speak; a missing name decodes as "". */
@Serializable
data class RaisedHandDto(
    val identity: String,
    val name: String = "",
)
