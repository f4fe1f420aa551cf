package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable

private object ActiveTourPreviewLambda12 {
    @Composable
    fun invoke() {

            // Live baseline with only isMonitor switched on; all other inputs match, isolating
            // that flag's effect.
            ActiveTourScreen(
                uiState = previewState(participants = 12),
                broadcastState = live().copy(isMonitor = true),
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
