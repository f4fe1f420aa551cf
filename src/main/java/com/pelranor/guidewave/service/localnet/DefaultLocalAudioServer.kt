/*
 * Runs a WebSocket server on a fixed local port and sends each audio frame to every connected
 * listener. An accept thread starts one thread per client. That thread does the HTTP upgrade,
 * takes a slot from the admission object, sends a welcome text message, then registers a
 * ClientConnection whose writer thread drains its own buffer while the client thread reads control
 * frames. broadcastFrame encodes a frame once and queues it on every registered connection. Slots
 * are counted under the admission lock and given back in disconnectClient or releaseAdmission;
 * start calls stop first, so a restart rebinds cleanly.
 */
package com.pelranor.guidewave.service.localnet

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.thread
import kotlin.text.Charsets

@Singleton
class DefaultLocalAudioServer @Inject constructor() : LocalAudioServer {

    override var onClientCountChanged: (Int) -> Unit = {}
    /**
     * Counts admitted slots, so a client that has been admitted but is still mid-handshake is
     * counted before it appears in clients.
     */
    override val clientCount: Int get() = synchronized(admission) { admission.count }

    private val admission = AudioClientAdmission()
    private val clients = ConcurrentHashMap<Socket, ClientConnection>()
    /**
     * Shared by all clients and not reset by start, so sequence numbers keep rising across
     * restarts.
     */
    private val sequence = AtomicLong(0L)
    @Volatile private var serverSocket: ServerSocket? = null
    /**
     * Volatile because broadcastFrame reads it on the caller's thread while start writes it.
     */
    @Volatile private var streamStartElapsedMs: Long = 0L
    private var acceptThread: Thread? = null

    @Throws(IOException::class)
    override suspend fun start(): Int {
        // Closing the old listener and joining its accept thread first keeps the new bind from
        // colliding with a socket that is still open.
        stop()
        val socket = ServerSocket(LocalAudioServer.LOCAL_PORT)
        serverSocket = socket
        streamStartElapsedMs = monotonicMs()
        acceptThread = thread(name = "LocalAudioServer-accept", isDaemon = true) {
            // accept throws IOException once stop closes the socket, which ends this loop.
            while (!socket.isClosed) {
                try {
                    val client = socket.accept()
                    thread(name = "LocalAudioServer-client-${client.remoteSocketAddress}", isDaemon = true) {
                        handleClient(client)
                    }
                } catch (_: IOException) {
                    break
                }
            }
        }
        return LocalAudioServer.LOCAL_PORT
    }

    override fun broadcastFrame(frame: ByteArray) {
        // For example, a start at 1000 ms and a frame at 1020 ms give an elapsed value of 20.
        val elapsed = monotonicMs() - streamStartElapsedMs
        // The frame is encoded once, and the same array is shared by every client's queue.
        val wire = AudioFrameCodec.encode(sequence.getAndIncrement(), elapsed, frame)
        clients.values.forEach { it.enqueue(wire) }
    }

    override fun stop() {
        serverSocket?.let { runCatching { it.close() } }
        serverSocket = null
        // The listener is released only once the accept thread has left accept(), so a restart
        // waits for it before binding the same port again.
        acceptThread?.join()
        acceptThread = null
        // Copies the keys first because disconnectClient removes entries from the map during the
        // iteration.
        clients.keys.toList().forEach(::disconnectClient)
    }

    private fun handleClient(socket: Socket) {
        // These flags record how far setup got, so the catch block gives back exactly what was
        // taken: nothing, a slot, or a slot plus a registration.
        var admitted = false
        var registered = false
        try {
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            val request = readHttpHeaders(input)
            val key = WebSocketFrame.extractKey(request)
            // A request without a WebSocket key is closed without taking a slot.
            if (key == null) {
                socket.close()
                return
            }
            admitted = synchronized(admission) { admission.tryAdmit() }
            if (!admitted) {
                // When tryAdmit refuses, the client gets a bare 503 status line and the socket is
                // closed.
                output.write("HTTP/1.1 503 Service Unavailable\r\n\r\n".toByteArray(Charsets.US_ASCII))
                socket.close()
                return
            }
            WebSocketFrame.writeFrame(
                output,
                WebSocketFrame.handshakeResponse(WebSocketFrame.acceptKeyFor(key)).toByteArray(Charsets.US_ASCII),
            )
            WebSocketFrame.writeFrame(
                output,
                WebSocketFrame.encodeText(
                    """{"type":"welcome","codec":"pcm16","sampleRate":16000,"channels":1,"frameMs":20}""",
                ),
            )
            // Registration comes after the welcome is written and the writer starts afterwards, so
            // the welcome always goes out before any audio.
            val connection = ClientConnection(socket, output)
            clients[socket] = connection
            registered = true
            onClientCountChanged(clientCount)
            val writerThread = thread(name = "LocalAudioServer-writer-${socket.remoteSocketAddress}", isDaemon = true) {
                connection.writerLoop()
            }
            // Blocks until the client sends a close frame; a read failure lands in the catch block
            // instead.
            readerLoop(input, output)
            // Wakes the writer if it is sleeping on an empty buffer, so it exits.
            writerThread.interrupt()
            disconnectClient(socket)
        } catch (_: IOException) {
            // A registered client's slot is released through disconnectClient; otherwise only the
            // admitted slot is returned here.
            if (registered) {
                disconnectClient(socket)
            } else {
                runCatching { socket.close() }
                if (admitted) {
                    releaseAdmission()
                }
            }
        }
    }

    private fun releaseAdmission() {
        synchronized(admission) { admission.release() }
        onClientCountChanged(clientCount)
    }

    /**
     * Echoes each ping's payload back as a pong and returns on a close frame.
     */
    private fun readerLoop(input: InputStream, output: OutputStream) {
        while (true) {
            val frame = WebSocketFrame.readFrame(input)
            when {
                WebSocketFrame.isCloseOpcode(frame.opcode) -> return
                WebSocketFrame.isPingOpcode(frame.opcode) ->
                    WebSocketFrame.writeFrame(output, WebSocketFrame.encodePong(frame.payload))
                else -> { /* ignore text/binary from client */ }
            }
        }
    }

    private fun disconnectClient(socket: Socket) {
        // Only the caller that actually removes the entry gets a connection, so the slot is
        // released once even when stop and the client thread both disconnect the same socket.
        val connection = clients.remove(socket)
        connection?.close()
        runCatching { socket.close() }
        if (connection != null) {
            synchronized(admission) { admission.release() }
        }
        onClientCountChanged(clientCount)
    }

    /**
     * Returns the header lines rejoined with CRLF, without the blank terminator line; at end of
     * stream it returns whatever was read.
     */
    private fun readHttpHeaders(input: InputStream): String {
        val reader = BufferedReader(InputStreamReader(input, Charsets.US_ASCII))
        val sb = StringBuilder()
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
            sb.append(line).append("\r\n")
        }
        return sb.toString()
    }

    /**
     * Hands frames from the broadcasting thread to this client's writer thread through a buffer
     * guarded by its own monitor.
     */
    private inner class ClientConnection(
        private val socket: Socket,
        private val output: OutputStream,
    ) {
        private val buffer = AudioClientBuffer()
        /**
         * Volatile so that close, called from another thread, stops writerLoop.
         */
        @Volatile private var open = true

        fun enqueue(frame: ByteArray) {
            synchronized(buffer) { buffer.offer(frame) }
        }

        /**
         * Polls the buffer and sleeps 10 ms whenever it is empty.
         */
        fun writerLoop() {
            while (open && !socket.isClosed) {
                val frame = synchronized(buffer) { buffer.poll() }
                if (frame == null) {
                    try {
                        Thread.sleep(10)
                    } catch (_: InterruptedException) {
                        // Interrupted by the reader side when the client goes away.
                        return
                    }
                    continue
                }
                try {
                    WebSocketFrame.writeFrame(output, WebSocketFrame.encodeBinary(frame))
                } catch (_: IOException) {
                    // A failed write only stops this loop; the reader side still drives the
                    // disconnect.
                    open = false
                }
            }
        }

        fun close() {
            open = false
            synchronized(buffer) { buffer.clear() }
            // The close frame is best effort, because the socket may already be broken.
            runCatching { WebSocketFrame.writeFrame(output, WebSocketFrame.encodeClose()) }
        }
    }

    /**
     * Based on nanoTime, so elapsed values do not jump when the wall clock changes.
     */
    private fun monotonicMs(): Long = System.nanoTime() / 1_000_000
}
