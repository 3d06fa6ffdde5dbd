package brilato.asr

/**
 * What a recognition result is.
 */
enum class RecognitionType {
    /** The final text of an utterance */
    FINAL,
    /** A partial text while the user is still speaking */
    INTERIM,
    /** The utterance was cut at the maximum speech time */
    MAXSPEECH,
    /** Recognition failed, e.g. the service could not be reached */
    FAILED,
    /** Recognition was interrupted before a result */
    INTERRUPTED,
    /** Nothing was said before the no-speech timeout */
    SILENCE,
    /** Listening was stopped */
    ABORTED
}
