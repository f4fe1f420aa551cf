/*
 * Exposes the controller's broadcast state and runs the microphone permission flow before a
 * broadcast starts. onMicNeeded starts at once when permission is already held and otherwise shows
 * the rationale. Accepting the rationale only hides it so the permission request can follow, while
 * dismissing it also marks permission as denied. onPermissionResult records the outcome and starts
 * only on a grant. Stop, mute and local mode go straight to the controller.
 */
package com.pelranor.guidewave.ui.tour

import androidx.lifecycle.ViewModel

import com.pelranor.guidewave.service.BroadcastController
import com.pelranor.guidewave.service.BroadcastState

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class BroadcastViewModel @Inject constructor(
    private val controller: BroadcastController,
) : ViewModel() {

    val state: StateFlow<BroadcastState> = controller.state

    private val _isPermissionDenied = MutableStateFlow(false)
    val isPermissionDenied: StateFlow<Boolean> = _isPermissionDenied.asStateFlow()

    private val _isRationaleVisible = MutableStateFlow(false)
    val isRationaleVisible: StateFlow<Boolean> = _isRationaleVisible.asStateFlow()

    fun onMicNeeded(alreadyGranted: Boolean) {
        if (alreadyGranted) start()
        else _isRationaleVisible.value = true
    }

    fun onRationaleAccepted() {
        _isRationaleVisible.value = false
    }

    fun onRationaleDismissed() {
        _isRationaleVisible.value = false
        _isPermissionDenied.value = true
    }

    fun onPermissionResult(granted: Boolean) {
        // The flag is overwritten on every result, so a later grant clears an earlier denial.
        _isPermissionDenied.value = !granted
        if (granted) start()
    }

    fun start() {
        controller.start()
    }

    fun stop() {
        controller.stop()
    }

    fun toggleMute() {
        controller.toggleMute()
    }

    fun toggleLocalMode() {
        controller.toggleLocalMode()
    }
}
