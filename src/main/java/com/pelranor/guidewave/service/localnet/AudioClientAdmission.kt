/*
 * Counts admitted audio clients against a cap: tryAdmit refuses once the count reaches maxClients,
 * and release never lets the count drop below zero.
 */
package com.pelranor.guidewave.service.localnet

class AudioClientAdmission(private val maxClients: Int = LocalAudioServer.MAX_CLIENTS) {
    private var current = 0
    val count: Int get() = current

    fun tryAdmit(): Boolean {
        if (current >= maxClients) return false
        current++
        return true
    }

    fun release() {
        if (current > 0) current--
    }
}
