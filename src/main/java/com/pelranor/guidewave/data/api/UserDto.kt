/*
 * Maps a user record's JSON, with snake_case keys, to Kotlin properties for kotlinx.serialization.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the JSON, but a missing id, name, email,
 * account_type or is_active makes decoding fail.
 */
@Serializable
data class UserDto(
    val id: Long,
    val name: String,
    val email: String,
    @SerialName("account_type") val accountType: String,
    @SerialName("company_id") val companyId: Long? = null,
    @SerialName("is_active") val isActive: Boolean,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val company: CompanyBriefDto? = null,
)
