package brilato.modules.asr.providers.azure

import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream

/**
 * Wrapper class for a [PushAudioInputStream] that synchronises writing and closing,
 * and ignores writes once the stream has been closed.
 */

class SafePushAudioInputStream(private val audioInputStream: PushAudioInputStream = AudioInputStream.createPushStream()) {
    var isOpen = true
        private set

    /**
     * Writes after close() are dropped without error; write and close share this instance's lock,
     * so the underlying stream never runs both at once.
     */
    fun write(byteArray: ByteArray){
        if (isOpen) {
            synchronized(this) {
                audioInputStream.write(byteArray)
            }
        }
    }

    fun close() {
        if (isOpen) {
            isOpen = false
            synchronized(this) {
                audioInputStream.close()
            }
        }
    }

    fun getAudioInputStream(): PushAudioInputStream {
        return audioInputStream
    }
}
