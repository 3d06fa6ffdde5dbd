/*
 * Checks BlockingByteQueue: a read asking for more than is queued waits until endWrite and then
 * returns what there is. Reads run across written chunks in write order, and reset empties the
 * queue.
 */
package brilato.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BlockingByteQueueTest {

    @Test
    fun `a waiting read returns short once writing ends`() {
        val queue = BlockingByteQueue()
        queue.write(ByteArray(10) { it.toByte() }, 0, 10)
        val buffer = ByteArray(100)
        val executor = Executors.newSingleThreadExecutor()
        // The read asks for 100 bytes with only 10 queued, so it runs on another thread, where it
        // can block.
        val read = executor.submit<Int> { queue.read(buffer, 0, buffer.size) }
        Thread.sleep(200)
        assertEquals(false, read.isDone)
        queue.write(ByteArray(5) { 10 }, 0, 5)
        queue.endWrite()
        // It returns 10 + 5 = 15 once writing ends; byte 9 comes from the first chunk of 0 to 9.
        assertEquals(15, read.get(2, TimeUnit.SECONDS))
        assertEquals(9, buffer[9].toInt())
        assertEquals(0, queue.available())
        executor.shutdown()
    }

    @Test
    fun `reads take whole buffers in order, reset drops the rest`() {
        val queue = BlockingByteQueue()
        repeat(3) { k -> queue.write(ByteArray(3000) { k.toByte() }, 0, 3000) }
        val buffer = ByteArray(4000)
        // Three chunks of 3000 bytes hold 0s, 1s and 2s. A 4000-byte read takes all of the first
        // chunk and 1000 bytes of the second, so byte 2999 is 0, byte 3000 is 1, and 9000 - 4000 =
        // 5000 bytes remain.
        assertEquals(4000, queue.read(buffer))
        assertEquals(listOf<Byte>(0, 1), listOf(buffer[2999], buffer[3000]))
        assertEquals(5000, queue.available())
        queue.reset()
        assertEquals(0, queue.available())
    }
}
