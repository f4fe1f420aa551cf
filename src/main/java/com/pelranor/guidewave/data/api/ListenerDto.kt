package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

/** A listener joined to the tour; a missing name decodes as "". */
@Serializable
data class ListenerDto(
    val identity: String,
    val name: String = "",
)
