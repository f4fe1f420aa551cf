/*
 * Pairs a JSON list of TourDto items under "data" with a PageMetaDto under "meta".
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TourListResponse(
    val data: List<TourDto>,
    val meta: PageMetaDto,
)
