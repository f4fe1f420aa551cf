/*
 * Serializable holder of four optional strings, each defaulting to null, for a profile request
 * body.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * currentPassword uses the JSON key current_password; the other keys match their property names.
 */
@Serializable
data class UpdateProfileRequest(
    val name: String? = null,
    val email: String? = null,
    val password: String? = null,
    @SerialName("current_password") val currentPassword: String? = null
)
