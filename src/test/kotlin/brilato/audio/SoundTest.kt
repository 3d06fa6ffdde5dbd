/*
 * Writes a Sound to a WAV file and reads it back with AudioSystem, checking that the format and
 * every byte survive.
 */
package brilato.audio

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

class SoundTest {

    @Test
    fun `a saved sound reads back as the same WAV`(@TempDir dir: File) {
        val format = AudioFormat(16000f, 16, 1, true, false)
        // 3200 bytes are 1600 two-byte mono samples, a tenth of a second at 16 kHz.
        val bytes = ByteArray(3200) { (it * 7).toByte() }
        val file = File(dir, "sound.wav")

        Sound(bytes, format).save(file)

        AudioSystem.getAudioInputStream(file).use {
            assertTrue(it.format.matches(format))
            assertArrayEquals(bytes, it.readAllBytes())
        }
    }
}
