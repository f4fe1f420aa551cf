/*
 * Duration in minutes and peak participant count for an ended tour.
 */
package com.pelranor.guidewave.ui.tour

data class EndedSummary(val durationMinutes: Int, val peakParticipants: Int)
