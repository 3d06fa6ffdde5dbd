package brilato.util

/**
 * Ring buffer used to store data
 *
 * @param size Size of the buffer
 */
class RingBuffer(size: Int) {

    /**
     * Index indicating the start of the data in the buffer
     */
    internal var start: Int = 0

    /**
     * Index indicating the end of data in the buffer
     */
    private var end: Int = 0

    /**
     * The actual data buffer
     */
    private var buffer: ByteArray = ByteArray(size)

    /**
     * Remaining buffer space
     */
    private var free: Int = buffer.size

    /**
     * Writes data to the buffer.
     *
     * @param dataToWrite Data that should be written to the buffer
     * @return Number of bytes that have been put in the buffer
     */
    fun write(dataToWrite: ByteArray): Int {
        var wrote = 0

        synchronized(this@RingBuffer) {
            if (buffer.isNotEmpty()) {
                while (wrote < dataToWrite.size) {
                    // end may equal buffer.size after the previous byte, so wrap before indexing.
                    end %= buffer.size
                    buffer[end] = dataToWrite[wrote]
                    end += 1
                    wrote += 1
                    free -= 1
                    // When full, the oldest byte is overwritten and start moves past it. With size
                    // 4, writing bytes 0..5 leaves start at 2, and reading 4 then returns 2, 3, 4,
                    // 5.
                    if (free < 0) {
                        // start may equal buffer.size after a read, so it wraps by modulo.
                        start = (start + 1) % buffer.size
                        free = 0
                    }
                }
            }
        }

        // Equals dataToWrite.size unless the buffer has zero length, since overflow overwrites
        // instead of stopping.
        return wrote
    }

    /**
     * Read a given number of bytes from the buffer
     *
     * @param bytesToRead Number of bytes to read
     * @return ByteArray containing the read bytes. At most the requested length, or empty.
     */
    fun read(bytesToRead: Int): ByteArray {
        if (buffer.isEmpty()) {
            return ByteArray(0)
        }
        var numBytes = bytesToRead
        var read = 0
        val readData = ByteArray(numBytes)

        synchronized(this@RingBuffer) {
            // buffer.size - free is the stored byte count, so reading stops early when data runs
            // out.
            while (numBytes > 0 && buffer.size - free > 0) {
                start %= buffer.size
                readData[read] = buffer[start]
                read += 1
                start += 1
                free += 1
                numBytes--
            }
        }

        return if (read > 0) readData.copyOfRange(0, read) else ByteArray(0)
    }

    /**
     * Clear all content from the buffer
     */
    fun clear(): ByteArray {
        // Returns the discarded bytes.
        return read(buffer.size)
    }

    override fun toString(): String {
        return "start: $start, end : $end, free $free , content: [${buffer.joinToString()}]"
    }
}
