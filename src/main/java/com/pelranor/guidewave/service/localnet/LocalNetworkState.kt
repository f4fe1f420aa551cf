package com.pelranor.guidewave.service.localnet

/**
 * The local network readout that [LocalNetworkManager] exposes: the hotspot and the mDNS advert.
 */
sealed class LocalNetworkState {
    data object Off : LocalNetworkState()

    data object Starting : LocalNetworkState()

    /** Hotspot up and advertised; [clientCount] is the number of listeners on the local server. */
    data class Active(
        val credentials: HotspotCredentials,
        val serverPort: Int,
        val guideAddress: String?,
        val clientCount: Int = 0,
    ) : LocalNetworkState()

    /** [errorReason] is null when no reason is known. */
    data class Failed(val errorReason: String?) : LocalNetworkState()
}
