package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

/** Response wrapping a list of guide users. */
@Serializable
data class GuideListResponse(
    val data: List<UserDto>,
)
