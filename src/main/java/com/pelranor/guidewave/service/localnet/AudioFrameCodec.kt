/*
 * Packs an audio frame into a big-endian message made of a one-byte type, a 4-byte sequence, a
 * 4-byte timestamp and then the payload, so a 640-byte payload yields 649 bytes.
 */
package com.pelranor.guidewave.service.localnet

import java.nio.ByteBuffer
import java.nio.ByteOrder

object AudioFrameCodec {
    private const val FRAME_TYPE_AUDIO: Byte = 0x01
    private const val HEADER_SIZE = 9

    fun encode(sequence: Long, timestampMs: Long, payload: ByteArray): ByteArray {
        val buffer = ByteBuffer.allocate(HEADER_SIZE + payload.size).order(ByteOrder.BIG_ENDIAN)
        buffer.put(FRAME_TYPE_AUDIO)
        buffer.putInt(sequence.toInt())
        buffer.putInt(timestampMs.toInt())
        buffer.put(payload)
        return buffer.array()
    }
}
