/*
 * One dated point counting minutes and tours, each zero when absent from input.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DailyPointDto(val date: String, val minutes: Int = 0, val tours: Int = 0)
