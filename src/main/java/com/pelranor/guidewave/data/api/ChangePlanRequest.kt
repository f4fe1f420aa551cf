package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Switch to another plan. */
@Serializable
data class ChangePlanRequest(@SerialName("plan_id") val planId: Long)
