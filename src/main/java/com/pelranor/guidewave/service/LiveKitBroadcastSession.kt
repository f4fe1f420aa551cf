/*
 * Runs one LiveKit room at a time and turns its lifecycle events into a connection-state flow and
 * audio focus changes into a focus flow. connect tears down any earlier room, builds a new one
 * around the shared audio handler, starts collecting room events, then connects. setPublishing
 * toggles the microphone on whichever room is current and does nothing when there is none.
 * disconnect cancels the collector, releases the room and resets both flows; the collector runs on
 * the main dispatcher.
 */
package com.pelranor.guidewave.service

import android.content.Context
import android.media.AudioManager

import dagger.hilt.android.qualifiers.ApplicationContext

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * LiveKit-backed [BroadcastSession]. Owns one [Room], created with adaptive stream and
 * dynacast disabled and with an [AudioSwitchHandler] as the audio handler.
 */
class LiveKitBroadcastSession @Inject constructor(
    @ApplicationContext private val context: Context,
) : BroadcastSession {

    private var room: Room? = null
    private var eventsJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _connection = MutableStateFlow(ConnectionState.IDLE)
    override val connection: Flow<ConnectionState> = _connection.asStateFlow()

    // Focus changes reported by the AudioSwitchHandler listener.
    private val _focusChanges = MutableSharedFlow<Int>(replay = 1, extraBufferCapacity = 8)
    override fun focusChanges(): Flow<Int> = _focusChanges.asSharedFlow()

    /**
     * Built once, on first connect, and reused by every later room, so one listener feeds the
     * focus flow for the object's whole life; the replay of 1 lets a late subscriber see the
     * latest change until disconnect clears it.
     */
    private val audioHandler: AudioSwitchHandler by lazy {
        AudioSwitchHandler(context).apply {
            // Bridge focus changes into the shared flow.
            onAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
                _focusChanges.tryEmit(change)
            }
        }
    }

    override suspend fun connect(url: String, token: String) {
        // Closing any earlier room first keeps at most one room and one event collector alive.
        disconnect()
        val newRoom = LiveKit.create(
            context,
            RoomOptions(
                adaptiveStream = false,
                dynacast = false,
            ),
            LiveKitOverrides(
                audioOptions = AudioOptions(
                    audioHandler = audioHandler,
                ),
            ),
        )
        room = newRoom
        _connection.value = ConnectionState.CONNECTING
        // Collection starts before connect is called so events from this attempt can reach it;
        // Connected and Reconnected map to LIVE, Disconnected and FailedToConnect to DISCONNECTED,
        // and other events leave the state unchanged.
        eventsJob = scope.launch {
            newRoom.events.events.collect { event ->
                when (event) {
                    is RoomEvent.Connected -> _connection.value = ConnectionState.LIVE
                    is RoomEvent.Reconnecting -> _connection.value = ConnectionState.RECONNECTING
                    is RoomEvent.Reconnected -> _connection.value = ConnectionState.LIVE
                    is RoomEvent.Disconnected -> _connection.value = ConnectionState.DISCONNECTED
                    is RoomEvent.FailedToConnect -> _connection.value = ConnectionState.DISCONNECTED
                    else -> Unit
                }
            }
        }
        newRoom.connect(url, token)
    }

    override suspend fun setPublishing(enabled: Boolean) {
        room?.localParticipant?.setMicrophoneEnabled(enabled)
    }

    override fun disconnect() {
        // The collector is cancelled before the room disconnects, so a Disconnected event from
        // this teardown cannot overwrite the IDLE state set below.
        eventsJob?.cancel()
        eventsJob = null
        room?.disconnect()
        // Frees the room's native media and peer-connection resources; the room is not reused.
        room?.release()
        room = null
        _connection.value = ConnectionState.IDLE
        _focusChanges.resetReplayCache()
    }
}
