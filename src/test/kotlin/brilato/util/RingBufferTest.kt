/*
 * Checks a RingBuffer of capacity 4. After four bytes are written and read, writing five bytes (4
 * to 8) loses byte 4, so reading four gives 5, 6, 7, 8.
 */
package brilato.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RingBufferTest {

    @Test
    fun `an overflow after the buffer was read empty keeps the newest bytes, oldest first`() {
        val ring = RingBuffer(4)
        ring.write(byteArrayOf(0, 1, 2, 3))
        assertEquals(listOf<Byte>(0, 1, 2, 3), ring.read(4).toList())
        ring.write(byteArrayOf(4, 5, 6, 7, 8))
        assertEquals(listOf<Byte>(5, 6, 7, 8), ring.read(4).toList())
    }
}
