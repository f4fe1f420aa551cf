package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

/** Envelope holding a list of plans. */
@Serializable
data class PlanListResponse(val data: List<PlanDto>)
