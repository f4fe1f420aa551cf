/*
 * Reads 16 kHz mono 16-bit microphone audio on a background coroutine and hands each full 20 ms
 * frame to a callback. start does nothing while a capture job is active or when the record-audio
 * permission is missing. stop cancels the job and stops the current recorder, and the loop's
 * finally block releases it. activeRecord is volatile because stop reads it on the caller's thread
 * while the capture coroutine sets and clears it.
 */
package com.pelranor.guidewave.service.localnet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import androidx.core.content.ContextCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class AudioRecordMicCaptureLoop @Inject constructor(
    @ApplicationContext private val context: Context,
) : MicCaptureLoop {

    private val scope = CoroutineScope(Dispatchers.Default)
    private var job: Job? = null
    @Volatile
    private var activeRecord: AudioRecord? = null

    override fun isRunning(): Boolean = job?.isActive == true

    override fun start(onFrame: (ByteArray) -> Unit) {
        if (isRunning()) return
        val permission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        )
        if (permission != PackageManager.PERMISSION_GRANTED) return

        job = scope.launch {
            val sampleRate = 16_000
            val channelConfig = AudioFormat.CHANNEL_IN_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            val frameSize = 640 // 20 ms @ 16 kHz, mono, 16-bit
            val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding)
            // Keeps room for at least four frames: when the platform minimum is smaller, the
            // buffer is 640 × 4 = 2560 bytes.
            val bufferSize = maxOf(minBufferSize, frameSize * 4)
            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate,
                channelConfig,
                encoding,
                bufferSize,
            )
            // A recorder that failed to initialize is released, and capture ends without ever
            // calling the callback.
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release()
                return@launch
            }
            activeRecord = audioRecord
            val buffer = ByteArray(frameSize)
            try {
                audioRecord.startRecording()
                while (isActive) {
                    var offset = 0
                    // A read can return fewer bytes than asked for, so reads are added up until
                    // 640 bytes arrive; a zero or negative result abandons the partial frame.
                    while (offset < buffer.size) {
                        val read = audioRecord.read(buffer, offset, buffer.size - offset)
                        if (read <= 0) break
                        offset += read
                    }
                    if (offset == buffer.size) {
                        // The frame is copied because the next read overwrites the same buffer.
                        onFrame(buffer.copyOf())
                    }
                }
            } finally {
                runCatching { audioRecord.stop() }
                audioRecord.release()
                if (activeRecord === audioRecord) activeRecord = null
            }
        }
    }

    override fun stop() {
        job?.cancel()
        job = null
        // Cancelling the job does not interrupt a blocking read; stopping the recorder lets that
        // read return so the loop can see the cancellation.
        activeRecord?.let { runCatching { it.stop() } }
    }
}
