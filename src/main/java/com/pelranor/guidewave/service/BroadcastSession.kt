package com.pelranor.guidewave.service

import kotlinx.coroutines.flow.Flow

/**
 * The Service's view of the thing it broadcasts to.
 */
interface BroadcastSession {

    /** The transport state as a stream. */
    val connection: Flow<ConnectionState>

    /** Client-side audio-focus events. */
    fun focusChanges(): Flow<Int>

    /** Open the session at [url] with [token]. */
    suspend fun connect(url: String, token: String)

    /** Enables or disables publishing of the microphone. */
    suspend fun setPublishing(enabled: Boolean)

    /**
     * Not suspending, so it can be called from teardown code outside a coroutine.
     */
    fun disconnect()
}
