package brilato.util

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

/**
 * Bytes passed from a writing thread to a reading one. A read waits until it can be filled, or
 * until endWrite() says that no more bytes will come; after that, reads return short.
 */
class BlockingByteQueue {

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()

    private var buffer = ByteArray(4096)
    /** The first unread byte. */
    private var start = 0
    /** One past the last written byte. */
    private var end = 0
    private var writeEnded = false

    fun write(b: ByteArray, off: Int, len: Int) = lock.withLock {
        if (end + len > buffer.size) {
            // Unread bytes move to the front, into a larger buffer when they still don't fit.
            val unread = end - start
            val target = if (unread + len > buffer.size) ByteArray(maxOf(buffer.size * 2, unread + len)) else buffer
            System.arraycopy(buffer, start, target, 0, unread)
            buffer = target
            start = 0
            end = unread
        }
        System.arraycopy(b, off, buffer, end, len)
        end += len
        changed.signalAll()
    }

    /**
     * Waits for len bytes, or for the end of writing.
     *
     * @return the number of bytes read: len, or fewer (possibly 0) once writing has ended
     */
    @Throws(InterruptedException::class)
    fun read(b: ByteArray, off: Int, len: Int): Int = lock.withLock {
        while (end - start < len && !writeEnded) {
            changed.await()
        }
        val count = minOf(len, end - start)
        System.arraycopy(buffer, start, b, off, count)
        start += count
        count
    }

    @Throws(InterruptedException::class)
    fun read(b: ByteArray): Int = read(b, 0, b.size)

    /** The number of bytes that can be read without waiting. */
    fun available(): Int = lock.withLock { end - start }

    /** No more bytes will be written: waiting reads return with what there is. */
    fun endWrite() = lock.withLock {
        writeEnded = true
        changed.signalAll()
    }

    /** Drops the unread bytes and opens the queue for writing again. */
    fun reset() = lock.withLock {
        start = 0
        end = 0
        writeEnded = false
    }
}
