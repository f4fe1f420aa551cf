package com.pelranor.guidewave.service

/**
 * Transport connection state of the broadcast.
 */
enum class ConnectionState {
    /** No broadcast in progress. */
    IDLE,

    /** Connecting. */
    CONNECTING,

    /** Connected and live. */
    LIVE,

    /** Connection dropped and recovery is in progress. */
    RECONNECTING,

    /** Disconnected. */
    DISCONNECTED,
}
