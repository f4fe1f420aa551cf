package com.pelranor.guidewave.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The process-wide broadcast controller: a thin forwarder. Its only jobs are
 *
 *  - translate user commands into intents for [BroadcastService]
 *  - expose a [StateFlow] of [BroadcastState].
 *
 * [update] is the only write path into [state].
 */
@Singleton
class BroadcastController @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Starts from the default state (IDLE, no tour, not muted) until the first update.
     */
    private val _state = MutableStateFlow(BroadcastState())
    val state: StateFlow<BroadcastState> = _state.asStateFlow()

    // ── Intent forwarding to the Service ──

    /** User tapped Broadcast. */
    fun start() = send(BroadcastService.ACTION_START)

    /** User tapped End Tour. */
    fun stop() = send(BroadcastService.ACTION_STOP)

    /** User toggled mute. */
    fun toggleMute() = send(BroadcastService.ACTION_TOGGLE_MUTE)

    /** User toggled the local server mode. */
    fun toggleLocalMode() = send(BroadcastService.ACTION_TOGGLE_LOCAL_MODE)

    // ── Internal mutation funnel — the only thing that writes [_state] ──

    /**
     * Mutate state through a pure reducer. Using [update] (CAS) means
     * concurrent reports can't lose updates.
     */
    internal fun update(block: BroadcastState.() -> BroadcastState) {
        // The reducer may run more than once if another writer races it, so the block must have no
        // side effects.
        _state.update(block)
    }

    /**
     * Wraps an intent action in [ContextCompat.startForegroundService] to start
     * the service as a foreground service.
     */
    private fun send(action: String) {
        // Every command, including stop, starts the service as a foreground service, so the
        // service has to call startForeground promptly after each delivery.
        val intent = Intent(context, BroadcastService::class.java).setAction(action)
        ContextCompat.startForegroundService(context, intent)
    }
}
