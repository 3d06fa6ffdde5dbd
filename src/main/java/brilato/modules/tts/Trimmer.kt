/*
 * Rewrites a wave file in place without trailing silence: its bytes are read through an
 * AudioInputStream in the given format, the first 45 bytes and all trailing zero bytes are
 * dropped, and the rest, behind 45 zero bytes, is saved back over the same file through Sound.
 */
package brilato.modules.tts

import brilato.audio.Sound
import brilato.util.CommonUtils

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream

import org.apache.logging.log4j.Logger

object Trimmer {

    const val WAVE_HEADER_SIZE = 44

    /**
     * The range 0..44 is inclusive, so this holds 45 zero bytes, the same count that splitOnHeader
     * removes.
     */
    private val emptyHeader = (0..WAVE_HEADER_SIZE).map { 0.toByte() }.toByteArray()
    val logger: Logger = CommonUtils.getLogger(this::class.java)

    @JvmName("trimSilence")
    fun File.trimSilence(audioFormat: AudioFormat) {

        // A missing file is only logged and left missing.
        val waveContent = if (exists()) {
            inputStream().use { it.readBytes() }
        } else {
            logger.warn("Wave file cannot be trimmed, because it does not exist")
            return
        }
        val stream = ByteArrayInputStream(waveContent)
        // Frame length is the byte count over the frame size; for example, 1000 bytes at 2 bytes
        // per frame give 500 frames.
        val audioStream = AudioInputStream(stream, audioFormat, (waveContent.size / audioFormat.frameSize).toLong())
        val pcmContent = audioStream.readBytes()

        val trimmed = pcmContent.trimSilence()

        cacheSoundFile(emptyHeader + trimmed, this, audioFormat)
    }

    internal fun ByteArray.trimSilence(): ByteArray {
        val (_, data) = splitOnHeader()
        return data.dropTrailingEmptyBytes().toByteArray()
    }

    internal fun ByteArray.splitOnHeader(): Pair<List<Byte>, List<Byte>> {
        val byteArray = toList()
        // Indices 0..44 go to the header and index 45 onward to the data; input shorter than 45
        // bytes makes slice throw IndexOutOfBoundsException.
        val header = byteArray.slice(0..WAVE_HEADER_SIZE)
        val data = byteArray.subList(WAVE_HEADER_SIZE + 1, size)
        return Pair(header, data)
    }

    internal fun List<Byte>.dropTrailingEmptyBytes(): List<Byte> {
        return dropLastWhile { it == 0.toByte() }
    }

    internal fun cacheSoundFile(bytes: ByteArray, cacheFile: File, audioFormat: AudioFormat) {
        cacheFile.delete()
        cacheFile.createNewFile()
        val cachedSound = Sound(bytes, audioFormat)
        try {
            cachedSound.save(cacheFile)
        } catch (e: IOException) {
            logger.error("Could not save ${cacheFile.absolutePath}")
        }
    }
}
