/*
 * Adapts a streaming speech processor to the platform's recognizer interface. Each listen action
 * copies its timeouts, n-best length, languages and phrase hints onto one long-lived processor,
 * then starts a recognition whose results go through a callback bound to that action's event
 * sender. Audio that arrives while the processor reports completion is held in the ambient buffer,
 * and is fed ahead of fresh samples once a recognition is running. A credentials JSON file, whose
 * path is held in the companion object and shared by every instance, is read at construction and
 * can be overwritten through the companion.
 */
package brilato.modules.asr.providers.google

import brilato.audio.AudioDefaults
import brilato.event.actions.ActionListen
import brilato.flow.kotlin.util.CloudLoggerCredentials
import brilato.modules.asr.AutomaticSpeechRecognizer
import brilato.modules.asr.SenderForListeningEvents
import brilato.networking.Network
import brilato.util.CommonUtils
import brilato.util.FurhatUtil
import brilato.util.Language

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets

import org.apache.commons.io.IOUtils
import org.apache.logging.log4j.Logger

class GoogleRecognizer : AutomaticSpeechRecognizer() {

    override val logger: Logger = CommonUtils.getLogger(GoogleRecognizer::class.java)

    public override val name = "Google"
    /**
     * Defaults to US English; the whole list, not just its first entry, is handed to the processor
     * on each start.
     */
    override var languages: List<out Language> = listOf(Language.ENGLISH_US)
    override var phraseList: List<String> = listOf()

    internal val credentials = getCredentials()
    /**
     * The processor is built from the companion's file path, not from the string read above, so
     * the path must be set before a recognizer is constructed.
     */
    internal var processor = GoogleRecognizerProcessor(credentialsFile)

    /**
     * Settings are pushed on every call and before initRecognition, so a recognition always runs
     * with the values of the listen action that started it.
     */
    override fun startRecognition(eventSender: SenderForListeningEvents, listenEvent: ActionListen) {

        processor.setEndSilTimeout(listenEvent.endSilTimeout)
        processor.setMaxSpeechTimeout(listenEvent.maxSpeechTimeout)
        processor.setNbestLength(listenEvent.nbest)
        processor.setNoSpeechTimeout(listenEvent.noSpeechTimeout)
        processor.setLanguages(this.languages)
        // A fresh mutable copy is passed, so the processor never holds the recognizer's own list.
        processor.setPhrases(this.phraseList.toMutableList())
        // Interim hypotheses are requested only when the sender is set to forward intermediate
        // speech.
        processor.interimResults = eventSender.sendIntermediateSpeech

        // Reachability is checked before a session opens; when it fails, no session is started and
        // the processor is left as it was.
        if (Network.checkInternetAccessTo(GoogleRecognizerProcessor.URL_TO_GOOGLE)) {

            processor.initRecognition(AudioDefaults.DEFAULT_AUDIO_FORMAT, GoogleCallback(eventSender))
        } else {
            // End of speech is signalled before the error, so listeners see listening finish and
            // then learn why.
            eventSender.endOfSpeech()
            eventSender.stoppedDueToError("ERROR : No internet detected. Can't connect to ${GoogleRecognizerProcessor.URL_TO_GOOGLE}")
        }
    }

    override fun stopRecognition() {
        processor.abortRecognition()
    }

    /**
     * Aborts any running recognition before ending session logging.
     */
    override fun close() {
        processor.abortRecognition()
        processor.stopLogging()
    }

    override fun stopLogging() {
        processor.stopLogging()
    }

    /**
     * Logging starts only when name, time and credentials are all present; the warning prints the
     * name and time but reports the credentials only as null or not.
     */
    override fun startLogging(sessionName: String?, sessionTime: Int?, cloudLoggerCredentials: CloudLoggerCredentials?) {

        if (sessionName != null && sessionTime != null && cloudLoggerCredentials != null) {
            processor.startLogging(sessionName, sessionTime, cloudLoggerCredentials)
        } else
            logger.warn("Unable to log session. Name($sessionName), Time($sessionTime), Credentials are null == ${cloudLoggerCredentials == null}")
    }

    /**
     * Routing depends on whether the processor currently reports a completed state.
     */
    override fun listenAudio(buffer: ByteArray) {
        // With no recognition in progress, samples are kept rather than dropped, so speech begun
        // just before a listen action can still be recognised.
        if (processor.isCompleted) {
            ambientAudio.write(buffer)
        } else {
            // Feed any audio buffered while idle before the new samples
            val ambientSamples = ambientAudio.clear()

            // An empty drain is skipped so the processor is not sent a zero-length chunk.
            if (ambientSamples.size != 0) {
                processor.speechSamples(ambientSamples, 0, ambientSamples.size)
            }

            // The new buffer goes last so the processor receives audio in the order it was
            // captured.
            processor.speechSamples(buffer, 0, buffer.size)
        }
    }

    companion object {

        /**
         * Mutable and shared by every instance, so changing it redirects both later saves and
         * loads and the file given to newly built processors.
         */
        internal var credentialsFile = FurhatUtil.getRootDir("properties/google_credentials.json")
        private val logger: Logger = CommonUtils.getLogger(GoogleRecognizer::class.java)

        /**
         * Overwrites the whole file with the given text as UTF-8 and returns true; on an
         * IOException it logs the path with the exception and returns false instead of throwing.
         */
        fun saveCredentials(credentials: String): Boolean {

            return try {

                // The use block closes the stream whether or not the write succeeds.
                FileOutputStream(credentialsFile).use {
                    IOUtils.write(
                            credentials,
                            it,
                            StandardCharsets.UTF_8
                    )
                }

                true
            } catch (ioe: IOException) {
                logger.error("Could not write {}", credentialsFile.absolutePath, ioe)

                false
            }
        }

        /**
         * Returns the file's full contents as UTF-8, or an empty string when the file cannot be
         * opened or read, so construction does not fail on a missing file.
         */
        fun getCredentials(): String {

            return try {

                FileInputStream(credentialsFile).use {
                    IOUtils.toString(
                            it,
                            StandardCharsets.UTF_8
                    )
                }

            } catch (ioe: IOException) {

                // Only the path is logged here; the exception itself is not attached.
                logger.warn("Failed to load google credentials from file: ${credentialsFile.absolutePath}")
                ""
            }
        }
    }

    /**
     * Lists the languages this recognizer advertises; the default US English entry is among them.
     */
    override val supportedLanguages: List<Language> = listOf(
            Language.AFRIKAANS,
            Language.ALBANIAN,
            Language.AMHARIC,
            Language.ARABIC,
            Language.ARABIC_DZ,
            Language.ARABIC_BH,
            Language.ARABIC_EG,
            Language.ARABIC_IQ,
            Language.ARABIC_IL,
            Language.ARABIC_JO,
            Language.ARABIC_KW,
            Language.ARABIC_LB,
            Language.ARABIC_MA,
            Language.ARABIC_OM,
            Language.ARABIC_QA,
            Language.ARABIC_SA,
            Language.ARABIC_PS,
            Language.ARABIC_TN,
            Language.ARABIC_AE,
            Language.ARMENIAN,
            Language.AZERBAIJANI,
            Language.BASQUE,
            Language.BENGALI,
            Language.BENGALI_IN,
            Language.BULGARIAN,
            Language.BURMESE,
            Language.CATALAN,
            Language.MANDARIN_SIMPLIFIED_HK,
            Language.CANTONESE_TRADITIONAL_HK,
            Language.MANDARIN_SIMPLIFIED,
            Language.MANDARIN_TRADITIONAL_TW,
            Language.CROATIAN,
            Language.CZECH,
            Language.DANISH,
            Language.DUTCH,
            Language.ENGLISH_AU,
            Language.ENGLISH_CA,
            Language.ENGLISH_GH,
            Language.ENGLISH_IN,
            Language.ENGLISH_IE,
            Language.ENGLISH_KE,
            Language.ENGLISH_NZ,
            Language.ENGLISH_NG,
            Language.ENGLISH_PH,
            Language.ENGLISH_SG,
            Language.ENGLISH_TZ,
            Language.ENGLISH_ZA,
            Language.ENGLISH_GB,
            Language.ENGLISH_US,
            Language.ESTONIAN,
            Language.FILIPINO,
            Language.FINNISH,
            Language.FRENCH_CA,
            Language.FRENCH,
            Language.GALICIAN,
            Language.GEORGIAN,
            Language.GERMAN,
            Language.GREEK,
            Language.GUJARATI,
            Language.HEBREW,
            Language.HINDI,
            Language.HUNGARIAN,
            Language.ICELANDIC,
            Language.INDONESIAN,
            Language.ITALIAN,
            Language.JAPANESE,
            Language.JAVANESE,
            Language.KANNADA,
            Language.KHMER,
            Language.KOREAN,
            Language.LAO,
            Language.LATVIAN,
            Language.LITHUANIAN,
            Language.MACEDONIAN,
            Language.MALAY,
            Language.MALAYALAM,
            Language.MARATHI,
            Language.MONGOLIAN,
            Language.NEPALI,
            Language.NORWEGIAN,
            Language.PERSIAN,
            Language.POLISH,
            Language.PORTUGUESE_BR,
            Language.PORTUGUESE_PT,
            Language.PUNJABI,
            Language.ROMANIAN,
            Language.RUSSIAN,
            Language.SERBIAN,
            Language.SINHALA,
            Language.SLOVAK,
            Language.SLOVENIAN,
            Language.SPANISH_AR,
            Language.SPANISH_BO,
            Language.SPANISH_CL,
            Language.SPANISH_CO,
            Language.SPANISH_CR,
            Language.SPANISH_DO,
            Language.SPANISH_EC,
            Language.SPANISH_ES,
            Language.SPANISH_GT,
            Language.SPANISH_HN,
            Language.SPANISH_MX,
            Language.SPANISH_NI,
            Language.SPANISH_PA,
            Language.SPANISH_PE,
            Language.SPANISH_PR,
            Language.SPANISH_PY,
            Language.SPANISH_SV,
            Language.SPANISH_US,
            Language.SPANISH_UY,
            Language.SPANISH_VE,
            Language.SUNDANESE,
            Language.SWAHILI_TZ,
            Language.SWAHILI_KE,
            Language.SWEDISH,
            Language.TAMIL,
            Language.TAMIL_SG,
            Language.TAMIL_LK,
            Language.TAMIL_MY,
            Language.TELUGU,
            Language.THAI,
            Language.TURKISH,
            Language.UKRAINIAN,
            Language.URDU_IN,
            Language.URDU_PK,
            Language.UZBEK,
            Language.VIETNAMESE,
            Language.ZULU
    )
}
