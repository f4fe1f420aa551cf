/*
 * Serializable holder of one identity string, which kotlinx.serialization writes under the key
 * identity.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SpeakerRequest(val identity: String)
