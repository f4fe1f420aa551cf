package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composable
import com.pelranor.guidewave.service.BroadcastState
import com.pelranor.guidewave.service.ConnectionState

private object ActiveTourPreviewLambda13 {
    @Composable
    fun invoke() {

            // Bare BroadcastState in IDLE, other fields at their defaults, instead of live(); the
            // only setup here with canEndTour true.
            ActiveTourScreen(
                uiState = previewState(participants = 12),
                broadcastState = BroadcastState(connectionState = ConnectionState.IDLE),
                canEndTour = true,
                onEndTour = {},
                onRaiseHandSelected = {},
                onQuestionTextChanged = {},
                onSubmitQuestion = {},
                onLockSpeaker = {},
                onRequestAudio = {}
            )

    }
}
