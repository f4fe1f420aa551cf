/*
 * Runs DefaultLocalAudioServer on loopback at LOCAL_PORT and talks to it with OkHttp WebSocket
 * clients. It also checks the pure parts the server is built from: AudioClientAdmission,
 * AudioClientBuffer, AudioFrameCodec and WebSocketFrame. The server starts before each test and
 * stops after it, and any client calls still open are cancelled. Listener turns OkHttp's callbacks
 * into futures and queues, and the test thread blocks on them with 5 s timeouts, so the test never
 * touches the server's threads directly.
 */
package com.pelranor.guidewave.service.localnet

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The local audio server for real on loopback, with OkHttp's WebSocket client as the listener. */
class LocalAudioServerTest {
    private val server = DefaultLocalAudioServer()
    /**
     * The dispatcher limits are raised to 64 so that all the listeners' connection calls to the
     * one host can run at the same time.
     */
    private val client = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 64 })
        .build()

    /** A listener app: sends nothing of its own, and waits for the server's welcome. */
    class Listener : WebSocketListener() {
        // Completed with the 101 response of a successful upgrade.
        val opened = CompletableFuture<Response>()
        // Completed with the HTTP response, if there is one, when the upgrade or the socket fails,
        // such as the 503 from a full server.
        val failed = CompletableFuture<Response?>()
        val texts = LinkedBlockingQueue<String>()
        val frames = LinkedBlockingQueue<ByteString>()
        // Completed with the close code the server sent.
        val closing = CompletableFuture<Int>()
        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened.complete(response)
        }
        override fun onMessage(webSocket: WebSocket, text: String) { texts += text }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closing.complete(code) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { failed.complete(response) }
    }

    /**
     * Returns the listener together with its socket, so a test can close that one connection.
     */
    private fun connect() = Listener().let { it to client.newWebSocket(Request.Builder().url("ws://127.0.0.1:8722/").build(), it) }

    private fun awaitClients(n: Int) {
        val end = System.currentTimeMillis() + 5_000
        // Polls every 10 ms for up to 5 s and fails with the current and expected counts.
        while (server.clientCount != n) { check(System.currentTimeMillis() < end) { "clients ${server.clientCount} != $n" }; Thread.sleep(10) }
    }

    /**
     * start suspends until the server is bound and returns its port.
     */
    @Before fun start() { assertEquals(LocalAudioServer.LOCAL_PORT, runBlocking { server.start() }) }

    @After fun stop() { server.stop(); client.dispatcher.cancelAll() }

    @Test fun listenerGetsWelcomeFramesPongAndCloseFreesSlot() {
        val registered = LinkedBlockingQueue<Int>()
        // Records each count the server reports as clients join and leave.
        server.onClientCountChanged = { registered += it }
        // OkHttp pings every 200 ms and fails the socket when a pong is missing.
        val l = Listener()
        val ws = client.newBuilder().pingInterval(200, MILLISECONDS).build()
            .newWebSocket(Request.Builder().url("ws://127.0.0.1:8722/").build(), l)
        assertEquals(101, l.opened.get(5, SECONDS).code)
        val welcome = l.texts.poll(5, SECONDS)!!
        assertTrue(welcome, welcome.contains("\"type\":\"welcome\"") && welcome.contains("\"sampleRate\":16000"))
        assertEquals(1, registered.poll(5, SECONDS))
        // Three distinct 640-byte frames, each byte derived from its position and the frame
        // number.
        val pcm = List(3) { i -> ByteArray(640) { (it * 7 + i).toByte() } }
        pcm.forEach(server::broadcastFrame)
        var lastTs = 0
        pcm.forEachIndexed { i, sent ->
            val got = l.frames.poll(5, SECONDS)!!.toByteArray()
            // Each binary frame holds a 1-byte type of 1, a 4-byte sequence counting from 0 and a
            // 4-byte timestamp, followed by the PCM.
            val header = ByteBuffer.wrap(got)
            assertEquals(1.toByte(), header.get())
            assertEquals(i, header.int)
            val ts = header.int
            assertTrue(ts >= lastTs); lastTs = ts
            assertArrayEquals(sent, got.copyOfRange(9, got.size))
        }
        val end = System.currentTimeMillis() + 5_000
        // Two pongs show that the server answers OkHttp's pings; failed stays incomplete.
        while ((ws as RealWebSocket).receivedPongCount() < 2) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
        assertFalse(l.failed.isDone)
        ws.close(1000, "bye")
        // Closing frees the slot: the server reports 0 and echoes close code 1000.
        assertEquals(0, registered.poll(5, SECONDS))
        assertEquals(1000, l.closing.get(5, SECONDS))
        assertEquals(0, server.clientCount)
    }

    @Test fun thirtyFirstListenerGets503UntilASlotFrees() {
        val all = List(LocalAudioServer.MAX_CLIENTS) { connect() }
        all.forEach { (l, _) -> assertEquals(101, l.opened.get(5, SECONDS).code); l.texts.poll(5, SECONDS)!! }
        val (extra, _) = connect()
        // The extra connection is refused at the HTTP stage with 503, so it reaches onFailure
        // rather than onOpen.
        assertEquals(503, extra.failed.get(5, SECONDS)!!.code)
        all.first().second.close(1000, null)
        // Closing one socket frees exactly one slot for the next connection.
        awaitClients(LocalAudioServer.MAX_CLIENTS - 1)
        assertEquals(101, connect().first.opened.get(5, SECONDS).code)
        awaitClients(LocalAudioServer.MAX_CLIENTS)
    }

    @Test fun admissionAndBufferRules() {
        val admission = AudioClientAdmission(maxClients = 2)
        assertTrue(admission.tryAdmit() && admission.tryAdmit())
        assertFalse(admission.tryAdmit())
        // Extra releases never push the count below 0.
        admission.release(); admission.release(); admission.release()
        assertEquals(0, admission.count)
        assertTrue(admission.tryAdmit())
        // A slow client keeps only the newest frames.
        val buffer = AudioClientBuffer(capacityFrames = 3)
        (0..4).forEach { buffer.offer(byteArrayOf(it.toByte())) }
        // Offering five frames into a capacity of 3 drops frames 0 and 1 and keeps the newest
        // three.
        assertEquals(2L, buffer.droppedFrames)
        // poll returns null once the buffer is empty, which ends the sequence.
        assertEquals(listOf(2, 3, 4), generateSequence { buffer.poll() }.map { it[0].toInt() }.toList())
    }

    @Test fun frameEncoding() {
        // The sequence 0x1_0000_0002 keeps only its low 32 bits, which is 2; the timestamp 5 is
        // also written as 4 bytes big-endian, followed by the payload.
        val wire = AudioFrameCodec.encode(0x1_0000_0002L, 5L, byteArrayOf(9, 8))
        assertArrayEquals(byteArrayOf(1, 0, 0, 0, 2, 0, 0, 0, 5, 9, 8), wire)
        // RFC 6455's own example, and the key read from a request whatever the header's case.
        assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", WebSocketFrame.acceptKeyFor("dGhlIHNhbXBsZSBub25jZQ=="))
        // The key is matched whatever the header name's case, with the spaces around it trimmed;
        // when the header is absent, extractKey returns null.
        assertEquals("abc==", WebSocketFrame.extractKey("GET / HTTP/1.1\r\nsec-websocket-key:  abc==\r\n"))
        assertEquals(null, WebSocketFrame.extractKey("GET / HTTP/1.1\r\nHost: x\r\n"))
        // A short text frame is FIN with opcode 1, then a 7-bit length.
        assertArrayEquals(byteArrayOf(0x81.toByte(), 2, 'h'.code.toByte(), 'i'.code.toByte()), WebSocketFrame.encodeText("hi"))
        // A 126-byte payload needs the 2-byte extended length: the marker 126, then 0x007E.
        assertArrayEquals(byteArrayOf(0x82.toByte(), 126, 0, 126), WebSocketFrame.encodeBinary(ByteArray(126)).copyOf(4))
        // A 70,000-byte payload needs the 8-byte form: the marker 127, then 0x00011170, which is
        // 70,000.
        assertArrayEquals(byteArrayOf(0x82.toByte(), 127, 0, 0, 0, 0, 0, 1, 0x11, 0x70), WebSocketFrame.encodeBinary(ByteArray(70_000)).copyOf(10))
        // The close frame carries status 0x03E8, which is 1000.
        assertArrayEquals(byteArrayOf(0x88.toByte(), 2, 0x03, 0xE8.toByte()), WebSocketFrame.encodeClose())
        assertArrayEquals(byteArrayOf(0x8A.toByte(), 1, 7), WebSocketFrame.encodePong(byteArrayOf(7)))
        // A masked client ping is unmasked on read.
        val mask = byteArrayOf(1, 2, 3, 4)
        // 0x83 sets the mask bit with a length of 3, and each payload byte is XORed with the mask
        // byte at its index modulo four.
        val masked = byteArrayOf(0x89.toByte(), 0x83.toByte()) + mask + byteArrayOf(10, 20, 30).mapIndexed { i, b -> (b.toInt() xor mask[i].toInt()).toByte() }
        val frame = WebSocketFrame.readFrame(ByteArrayInputStream(masked))
        assertTrue(WebSocketFrame.isPingOpcode(frame.opcode))
        assertArrayEquals(byteArrayOf(10, 20, 30), frame.payload)
        assertTrue(WebSocketFrame.isCloseOpcode(WebSocketFrame.readFrame(ByteArrayInputStream(WebSocketFrame.encodeClose())).opcode))
        // Cut to four bytes, the frame ends inside its mask, so the read fails with EOFException.
        assertTrue(runCatching { WebSocketFrame.readFrame(ByteArrayInputStream(masked.copyOf(4))) }.exceptionOrNull() is EOFException)
    }
}
