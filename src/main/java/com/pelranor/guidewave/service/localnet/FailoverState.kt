/*
 * Stages of moving audio delivery from cloud to local and back.
 */
package com.pelranor.guidewave.service.localnet

enum class FailoverState {
    CLOUD_ACTIVE,
    DEGRADED,
    LOCAL_BRINGUP,
    LOCAL_ACTIVE,
    FAILBACK_PROBE,
}
