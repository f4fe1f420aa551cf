package com.pelranor.guidewave.service.localnet

/**
 * Captures the microphone as 20 ms PCM frames for the local audio server.
 */
interface MicCaptureLoop {
    fun isRunning(): Boolean
    fun start(onFrame: (ByteArray) -> Unit)
    fun stop()
}
