/*
 * Serializable guide update body with two optional fields that default to null; isActive uses the
 * key is_active.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateGuideRequest(
    @SerialName("is_active") val isActive: Boolean? = null,
    val name: String? = null
)
