package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

/** Paging info of a list reply; total counts all items, not just this page. */
@Serializable
data class PageMetaDto(val total: Int = 0)
