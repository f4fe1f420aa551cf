package com.pelranor.guidewave.service

import com.pelranor.guidewave.service.localnet.FailoverState
import com.pelranor.guidewave.service.localnet.LocalNetworkState

/**
 * The broadcast state exposed by [BroadcastController] and consumed by the UI
 * and the notification builder.
 */
data class BroadcastState(
    /** Tour id, or null when no tour is set. */
    val tourId: String? = null,

    /** The current transport state. */
    val connection: ConnectionState = ConnectionState.IDLE,

    /** User toggled mute. */
    val isMuted: Boolean = false,

    /** A transient interruption (e.g. a call) is in progress. */
    val isInterrupted: Boolean = false,

    /** Audio focus was lost permanently. */
    val isFocusLost: Boolean = false,

    /** Human-readable failure surfaced to the UI. */
    val errorMessage: String? = null,

    /** Cloud/local failover state. */
    val failover: FailoverState = FailoverState.CLOUD_ACTIVE,

    /** Local network readout. */
    val localNetwork: LocalNetworkState = LocalNetworkState.Off,

    /** True when the guide — not the app — moved this tour to the local server. */
    val isGuideInitiatedLocalMode: Boolean = false,
) {
    /** True when audio is actually flowing to remote participants. */
    val isPublishing: Boolean get() =
        connection == ConnectionState.LIVE && !isMuted && !isInterrupted && !isFocusLost

    /** True for any state other than idle or disconnected. */
    val isActive: Boolean get() =
        connection != ConnectionState.IDLE && connection != ConnectionState.DISCONNECTED
}
