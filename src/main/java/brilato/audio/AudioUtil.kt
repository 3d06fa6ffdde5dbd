package brilato.audio

import javax.sound.sampled.AudioFormat

object AudioUtil {

    /**
     * Converts len bytes of PCM samples (any whole-byte size, signed or unsigned, either byte
     * order) into doubles between -1 and 1, one per sample. Channels are not separated.
     */
    fun bytesToDoubles(format: AudioFormat, src: ByteArray, srcOff: Int, len: Int, dst: DoubleArray, dstOff: Int) {
        val sampleSize = format.sampleSizeInBits / 8
        val bits = sampleSize * 8
        val signed = format.encoding == AudioFormat.Encoding.PCM_SIGNED
        val full = (1L shl (bits - 1)).toDouble()
        for (i in 0 until len / sampleSize) {
            val pos = srcOff + i * sampleSize
            var value = 0L
            for (b in 0 until sampleSize) {
                val index = if (format.isBigEndian) pos + b else pos + sampleSize - 1 - b
                value = (value shl 8) or (src[index].toLong() and 0xFF)
            }
            // Signed samples are sign-extended from their top bit; unsigned ones are centred on 0.
            value = if (signed) (value shl (64 - bits)) shr (64 - bits) else value - (1L shl (bits - 1))
            dst[dstOff + i] = value / full
        }
    }

    /**
     * Multiplies every value in place, e.g. by 32767 to get back to 16-bit sample values.
     */
    fun scaleDoubles(data: DoubleArray, factor: Int) {
        for (i in data.indices) {
            data[i] = data[i] * factor
        }
    }

    /**
     * How long the given number of bytes plays in the format; null counts as no bytes.
     */
    fun byteLengthToSeconds(format: AudioFormat, bytes: Int?): Double {
        return (bytes ?: 0) / (format.frameSize * format.frameRate.toDouble())
    }
}
