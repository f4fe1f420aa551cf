/*
 * Encodes the failover cycle as a pure lookup. A degraded cloud either recovers or starts local
 * bring-up, which becomes local active; once the internet is validated, a failback probe returns
 * to cloud or falls back to local. Any event not listed for the current state yields null.
 */
package com.pelranor.guidewave.service.localnet

/** Failover transitions between cloud and local audio; null when the event does not apply. */
fun FailoverState.on(event: FailoverEvent): FailoverState? = when (this) {
    FailoverState.CLOUD_ACTIVE -> when (event) {
        FailoverEvent.CLOUD_DEGRADED -> FailoverState.DEGRADED
        else -> null
    }
    FailoverState.DEGRADED -> when (event) {
        FailoverEvent.CLOUD_RECOVERED -> FailoverState.CLOUD_ACTIVE
        FailoverEvent.GO_LOCAL -> FailoverState.LOCAL_BRINGUP
        else -> null
    }
    FailoverState.LOCAL_BRINGUP -> when (event) {
        FailoverEvent.LOCAL_READY -> FailoverState.LOCAL_ACTIVE
        else -> null
    }
    FailoverState.LOCAL_ACTIVE -> when (event) {
        FailoverEvent.INTERNET_VALIDATED -> FailoverState.FAILBACK_PROBE
        else -> null
    }
    FailoverState.FAILBACK_PROBE -> when (event) {
        FailoverEvent.FAILBACK_CONFIRMED -> FailoverState.CLOUD_ACTIVE
        FailoverEvent.FAILBACK_ABORTED -> FailoverState.LOCAL_ACTIVE
        else -> null
    }
}

/**
 * Bring-up and the failback probe also need local audio, so it runs from start-up until failback
 * is confirmed.
 */
val FailoverState.isLocalAudioNeeded: Boolean
    get() = this == FailoverState.LOCAL_ACTIVE || this == FailoverState.LOCAL_BRINGUP || this == FailoverState.FAILBACK_PROBE

/**
 * Together with isLocalAudioNeeded this splits the five states with no overlap, so each state is
 * exactly one of cloud or local.
 */
val FailoverState.isCloudActive: Boolean
    get() = this == FailoverState.CLOUD_ACTIVE || this == FailoverState.DEGRADED
