package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable

private object ActiveTourPreviewLambda10 {
    @Composable
    fun invoke() {

            // Baseline live state with 12 participants; ending is disabled and every callback is a
            // no-op, so taps do nothing.
            ActiveTourScreen(
                uiState = previewState(participants = 12),
                broadcastState = live(),
                canEndTour = false,
                onEndTour = {},
                onRaiseHandSelected = {},
                onQuestionTextChanged = {},
                onSubmitQuestion = {},
                onLockSpeaker = {},
                onRequestAudio = {}
            )

    }
}
