/*
 * Serializable brief company record whose JSON keys match its property names exactly.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CompanyBriefDto(
    val id: Long,
    val name: String,
    val status: String
)
