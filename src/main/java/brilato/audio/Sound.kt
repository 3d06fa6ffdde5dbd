package brilato.audio

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException

import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/**
 * PCM bytes together with the format they are in.
 */
class Sound(val bytes: ByteArray, val format: AudioFormat) {

    /**
     * Writes the sound as a WAV file, replacing any file there.
     */
    @Throws(IOException::class)
    fun save(file: File) {
        val stream = AudioInputStream(ByteArrayInputStream(bytes), format, (bytes.size / format.frameSize).toLong())
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file)
    }
}
