package com.pelranor.guidewave.service.localnet

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64
import kotlin.text.Charsets

/**
 * The server side of RFC 6455: the opening handshake and the frames. Server frames are sent
 * unmasked and unfragmented; client frames arrive masked.
 */
object WebSocketFrame {
    private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    const val OPCODE_TEXT = 0x1
    const val OPCODE_BINARY = 0x2
    const val OPCODE_CLOSE = 0x8
    const val OPCODE_PING = 0x9
    const val OPCODE_PONG = 0xA

    /** One frame as read from a client: its opcode and its unmasked payload. */
    class Frame(val opcode: Int, val payload: ByteArray)

    /** The Sec-WebSocket-Key header of an upgrade request, or null when there is none. */
    fun extractKey(request: String): String? = request.lineSequence()
        .map { it.split(":", limit = 2) }
        .firstOrNull { it.size == 2 && it[0].trim().equals("Sec-WebSocket-Key", ignoreCase = true) }
        ?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

    /** base64(SHA-1(key + GUID)), the Sec-WebSocket-Accept value for [key]. */
    fun acceptKeyFor(key: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray(Charsets.US_ASCII))
        return Base64.getEncoder().encodeToString(digest)
    }

    fun handshakeResponse(acceptKey: String): String =
        "HTTP/1.1 101 Switching Protocols\r\n" +
            "Upgrade: websocket\r\n" +
            "Connection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $acceptKey\r\n" +
            "\r\n"

    /** Reads one frame; throws [EOFException] when the stream ends. */
    @Throws(IOException::class)
    fun readFrame(input: InputStream): Frame {
        val b0 = readByte(input)
        val b1 = readByte(input)
        val masked = b1 and 0x80 != 0
        var length = (b1 and 0x7F).toLong()
        if (length == 126L) {
            length = ((readByte(input) shl 8) or readByte(input)).toLong()
        } else if (length == 127L) {
            length = 0L
            repeat(8) { length = (length shl 8) or readByte(input).toLong() }
        }
        if (length < 0 || length > Int.MAX_VALUE) throw IOException("Frame too large: $length")
        val mask = if (masked) readFully(input, 4) else null
        val payload = readFully(input, length.toInt())
        if (mask != null) {
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        }
        return Frame(b0 and 0x0F, payload)
    }

    fun isCloseOpcode(opcode: Int): Boolean = opcode == OPCODE_CLOSE

    fun isPingOpcode(opcode: Int): Boolean = opcode == OPCODE_PING

    /**
     * Writes already encoded bytes (a frame or the handshake) and flushes. Writes to one stream
     * are serialized, so a pong from the reader never interleaves with audio from the writer.
     */
    @Throws(IOException::class)
    fun writeFrame(output: OutputStream, bytes: ByteArray) {
        synchronized(output) {
            output.write(bytes)
            output.flush()
        }
    }

    fun encodeText(text: String): ByteArray = encode(OPCODE_TEXT, text.toByteArray(Charsets.UTF_8))

    fun encodeBinary(payload: ByteArray): ByteArray = encode(OPCODE_BINARY, payload)

    fun encodePong(payload: ByteArray): ByteArray = encode(OPCODE_PONG, payload)

    /** A close frame with status 1000 (normal closure). */
    fun encodeClose(): ByteArray = encode(OPCODE_CLOSE, byteArrayOf(0x03, 0xE8.toByte()))

    /** A final, unmasked frame: FIN + opcode, then the 7-bit, 16-bit or 64-bit length. */
    private fun encode(opcode: Int, payload: ByteArray): ByteArray {
        val size = payload.size
        val header = when {
            size < 126 -> byteArrayOf((0x80 or opcode).toByte(), size.toByte())
            size <= 0xFFFF -> byteArrayOf(
                (0x80 or opcode).toByte(), 126, (size shr 8).toByte(), size.toByte(),
            )
            else -> ByteArray(10).also { h ->
                h[0] = (0x80 or opcode).toByte()
                h[1] = 127
                for (i in 0 until 8) h[9 - i] = (size.toLong() shr (8 * i)).toByte()
            }
        }
        return header + payload
    }

    private fun readByte(input: InputStream): Int {
        val b = input.read()
        if (b < 0) throw EOFException()
        return b
    }

    private fun readFully(input: InputStream, size: Int): ByteArray {
        val bytes = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(bytes, offset, size - offset)
            if (read < 0) throw EOFException()
            offset += read
        }
        return bytes
    }
}
