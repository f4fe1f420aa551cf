package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable

private object ActiveTourPreviewLambda11 {
    @Composable
    fun invoke() {

            // Same inputs as the live baseline except isMuted, so only the muted rendering differs
            // between the two.
            ActiveTourScreen(
                uiState = previewState(participants = 12),
                broadcastState = live().copy(isMuted = true),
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
