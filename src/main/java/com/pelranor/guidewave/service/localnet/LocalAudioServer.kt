/*
 * Contract for the local audio broadcast server, with shared constants for its port, client limit
 * and service discovery type.
 */
package com.pelranor.guidewave.service.localnet

import java.io.IOException

interface LocalAudioServer {
    var onClientCountChanged: (Int) -> Unit
    val clientCount: Int

    @Throws(IOException::class)
    suspend fun start(): Int
    fun broadcastFrame(frame: ByteArray)
    fun stop()

    companion object {
        const val LOCAL_PORT: Int = 8722
        const val MAX_CLIENTS: Int = 30
        const val NSD_SERVICE_TYPE: String = "_tourguide._tcp"

        // Uses the tour id's first six characters, for example "abcdefgh" gives
        // "tourguide-abcdef".
        fun instanceName(tourId: String): String = "tourguide-${tourId.take(6)}"
    }
}
