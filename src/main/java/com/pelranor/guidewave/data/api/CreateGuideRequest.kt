/*
 * Holds a guide's name, email and password as a kotlinx-serializable request body.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateGuideRequest(val name: String, val email: String, val password: String)
