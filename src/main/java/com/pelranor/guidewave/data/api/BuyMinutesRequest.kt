/*
 * Serializable body carrying a single Int minutes count, encoded under the JSON key minutes.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BuyMinutesRequest(val minutes: Int)
