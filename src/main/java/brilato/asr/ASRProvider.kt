package brilato.asr

/**
 * The speech recognition services a recognizer can use.
 */
enum class ASRProvider {
    GOOGLE,
    AZURE
}
