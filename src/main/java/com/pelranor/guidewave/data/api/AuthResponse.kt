/*
 * Serializable holder of a token string and a UserDto, keyed by their property names.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: UserDto,
)
