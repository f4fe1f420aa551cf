/*
 * Draws ActiveTourScreen in its plain running state: the preview tour with 12 listeners, no raised
 * hands, the last listener as the only speaker, and a LIVE status pill in the success colours.
 */
package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable

private object ActiveTourLiveBaselinePreview {
    @Composable
    fun invoke() {

            // Baseline live state with 12 participants; the mic is not denied and every callback is a
            // no-op, so taps do nothing.
            ActiveTourScreen(
                state = previewState(participants = 12),
                broadcast = live(),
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
