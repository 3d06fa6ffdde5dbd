package brilato.modules.asr.providers.azure

import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream

/**
 * Wrapper class for a [PushAudioInputStream] that synchronises writing and closing,
 * and ignores writes once the stream has been closed.
 */

class SafePushAudioInputStream(private val audioInputStream: PushAudioInputStream = AudioInputStream.createPushStream()) {
    @Volatile
    var isOpen = true
        private set

    /**
     * Writes after close() are dropped without error; write and close check and act under this
     * instance's lock, so the underlying stream never runs both at once.
     */
    fun write(byteArray: ByteArray){
        synchronized(this) {
            if (isOpen) {
                audioInputStream.write(byteArray)
            }
        }
    }

    fun close() {
        synchronized(this) {
            if (isOpen) {
                isOpen = false
                audioInputStream.close()
            }
        }
    }

    fun getAudioInputStream(): PushAudioInputStream {
        return audioInputStream
    }
}
