/*
 * Contract for a tour's local network setup, exposing its state and receiving client count
 * updates.
 */
package com.pelranor.guidewave.service.localnet

import kotlinx.coroutines.flow.StateFlow

interface LocalNetworkManager {
    val state: StateFlow<LocalNetworkState>

    fun start(tourId: String, serverPort: Int = LocalAudioServer.LOCAL_PORT)
    fun stop()
    fun onClientCountChanged(count: Int)
}
