package brilato.modules.asr

/**
 * Told where speech starts and ends in the audio, and of each recognition result.
 */
interface EndpointerCallback {
    /**
     * @param timestamp seconds of audio processed when speech started
     */
    fun startOfSpeech(timestamp: Float)

    /**
     * @param timestamp seconds of audio processed when speech ended
     */
    fun endOfSpeech(timestamp: Float)

    fun recognitionResult(result: RecognitionResult)
}
