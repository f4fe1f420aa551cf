/*
 * Draws ActiveTourScreen as it looks when the microphone permission is refused: with connection
 * IDLE the status pill takes the accent colours instead of the success ones, and the mic-denied
 * error banner joins the messages above the join card, over the same 12-listener tour.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable
import com.pelranor.guidewave.service.BroadcastState
import com.pelranor.guidewave.service.ConnectionState

private object ActiveTourMicDeniedPreview {
    @Composable
    fun invoke() {

            // Bare BroadcastState in IDLE, other fields at their defaults, instead of live(); the
            // only setup here with permissionDenied true.
            ActiveTourScreen(
                state = previewState(participants = 12),
                broadcast = BroadcastState(connection = ConnectionState.IDLE),
                permissionDenied = true,
                onToggleMute = {},
                onApproveSpeaker = {},
                onRevokeSpeaker = {},
                onTogglePause = {},
                onToggleLocalMode = {},
                onEndTour = {}
            )

    }
}
