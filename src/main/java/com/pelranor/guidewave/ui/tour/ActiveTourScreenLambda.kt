package com.pelranor.guidewave.ui.tour

import androidx.compose.runtime.Composer

import com.pelranor.guidewave.service.BroadcastState

private class ActiveTourScreenLambda(
    private val state: ActiveTourUiState,
    private val broadcastState: BroadcastState,
    private val enabled: Boolean,
    private val onStart: () -> Unit,
    private val onSpeakerAction: (SpeakerAction) -> Unit,
    private val onRaisedHandAction: (RaisedHandAction) -> Unit,
    private val onPauseToggle: () -> Unit,
    private val onEnd: () -> Unit,
    private val onLeave: () -> Unit,
    private val changedBits: Int,
) : Function2<Composer, Int, Any> {
    /**
     * Calls activeTourScreenContent with every captured argument, including the fixed changedBits,
     * plus the current composer and p2, so recomposition reuses the same inputs.
     */
    override fun invoke(p1: Composer, p2: Int): Any {
        return activeTourScreenContent(state, broadcastState, enabled, onStart, onSpeakerAction, onRaisedHandAction, onPauseToggle, onEnd, onLeave, changedBits, p1, p2)
    }
}
