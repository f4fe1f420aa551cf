/*
 * Draws ActiveTourScreen for a muted live broadcast over the 12-listener preview tour, so the
 * full-width mute button carries the unmute label; isMuted feeds nothing else on this screen.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable

private object ActiveTourMutedPreview {
    @Composable
    fun invoke() {

            // Same inputs as the live baseline except isMuted, so only the muted rendering differs
            // between the two.
            ActiveTourScreen(
                state = previewState(participants = 12),
                broadcast = live().copy(isMuted = true),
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
