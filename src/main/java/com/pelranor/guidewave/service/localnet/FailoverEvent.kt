/*
 * Inputs that drive FailoverState transitions between cloud and local audio.
 */
package com.pelranor.guidewave.service.localnet

enum class FailoverEvent {
    CLOUD_DEGRADED,
    CLOUD_RECOVERED,
    GO_LOCAL,
    LOCAL_READY,
    INTERNET_VALIDATED,
    FAILBACK_CONFIRMED,
    FAILBACK_ABORTED,
}
