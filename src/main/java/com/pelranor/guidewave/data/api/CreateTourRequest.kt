/*
 * Serializable tour-creation body whose title is optional and becomes null when omitted.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateTourRequest(val title: String? = null)
