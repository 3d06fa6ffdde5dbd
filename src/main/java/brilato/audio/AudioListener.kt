package brilato.audio

/**
 * Receives the audio a microphone reads, one frame at a time.
 */
interface AudioListener {
    /**
     * @param samples raw bytes in the microphone's audio format; empty when no audio was available
     */
    fun listenAudio(samples: ByteArray)
}
