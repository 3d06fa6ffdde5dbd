/*
 * Abstract base for speech recognizers that take audio as an AudioListener and keep recent ambient
 * audio in a ring buffer. Subclasses supply recognition and logging start/stop, closing, naming
 * and their language lists, while the shared language check below relies on those lists.
 */
package brilato.modules.asr

import brilato.audio.AudioListener
import brilato.event.actions.ActionListen
import brilato.flow.kotlin.util.CloudLoggerCredentials
import brilato.util.Language
import brilato.util.RingBuffer
import org.apache.logging.log4j.Logger

/**
 * ambientSeconds is used only to size the default buffer as (16000 × ambientSeconds).toInt(), e.g.
 * 8000 for 0.5, so passing ambientAudio explicitly makes it irrelevant.
 */
abstract class AutomaticSpeechRecognizer(ambientSeconds: Double = 0.5, val ambientAudio: RingBuffer = RingBuffer((16000.0f * ambientSeconds).toInt())): AudioListener {

    abstract fun startRecognition(eventSender: SenderForListeningEvents, listenEvent: ActionListen)
    abstract fun stopRecognition()

    abstract fun startLogging(sessionName: String?, sessionTime: Int?, cloudLoggerCredentials: CloudLoggerCredentials?)
    abstract fun stopLogging()

    abstract fun close()

    /**
     * Returns the language only if the subclass lists it in supportedLanguages; null or
     * unsupported input logs a warning (with an empty code for null) and falls back to ENGLISH_US.
     */
    fun verifyLanguage(language: Language?): Language {
        return if (language != null && supportedLanguages.contains(language)) {
            language
        } else {
            logger.warn("Found a non-supported language code: " + (language?.code ?: "") + " . Using default (${Language.ENGLISH_US.code}) language code instead")
            Language.ENGLISH_US
        }
    }

    abstract val name: String
    abstract val logger: Logger
    abstract var languages: List<Language>
    abstract var phraseList: List<String>
    abstract val supportedLanguages: List<Language>

}
