/*
 * Holds a bounded FIFO queue of audio frames: offer evicts the oldest frames while the queue is
 * full and counts each eviction in droppedFrames, and poll returns null when the queue is empty.
 */
package com.pelranor.guidewave.service.localnet

class AudioClientBuffer(private val capacityFrames: Int = DEFAULT_CAPACITY_FRAMES) {
    private val frames = ArrayDeque<ByteArray>()
    var droppedFrames = 0L
        private set

    fun offer(frame: ByteArray) {
        while (frames.size >= capacityFrames) {
            frames.removeFirst()
            droppedFrames++
        }
        frames.addLast(frame)
    }

    fun poll(): ByteArray? = frames.removeFirstOrNull()

    fun clear() {
        frames.clear()
    }

    val size: Int get() = frames.size

    companion object {
        const val DEFAULT_CAPACITY_FRAMES = 100 // ~2s at 20ms frames
    }
}
