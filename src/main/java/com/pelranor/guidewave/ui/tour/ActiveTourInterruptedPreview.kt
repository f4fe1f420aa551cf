/*
 * Draws ActiveTourScreen with the 12-listener preview tour and a live broadcast flagged as
 * interrupted, so the interrupted notice shows among the messages above the join card; every
 * action does nothing.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable

private object ActiveTourInterruptedPreview {
    @Composable
    fun invoke() {

            // Live baseline with only isInterrupted switched on; all other inputs match, isolating
            // that flag's effect.
            ActiveTourScreen(
                state = previewState(participants = 12),
                broadcast = live().copy(isInterrupted = true),
                permissionDenied = false,
                onToggleMute = {},
                onApproveSpeaker = {},
                onRevokeSpeaker = {},
                onTogglePause = {},
                onToggleLocalMode = {},
                onEndTour = {}
            )

    }
}
