package brilato.modules.asr.providers.azure

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.OutputFormat
import com.microsoft.cognitiveservices.speech.PhraseListGrammar
import com.microsoft.cognitiveservices.speech.ProfanityOption
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SourceLanguageConfig
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig

import brilato.event.actions.ActionListen
import brilato.flow.kotlin.util.CloudLoggerCredentials
import brilato.modules.asr.AutomaticSpeechRecognizer
import brilato.modules.asr.SenderForListeningEvents
import brilato.util.CommonUtils
import brilato.util.Language
import brilato.util.RingBuffer

import org.apache.logging.log4j.Logger

/**
 * Automatic speech recognizer using the Azure cloud speech service.
 */
class AzureRecognizer : AutomaticSpeechRecognizer {

    /** Attributes */
    override val name: String
        get() = "Azure"
    /**
     * Passed to SpeechConfig.fromSubscription as (subscription key, region), in that order.
     */
    val credentials: Pair<String, String>
    override var languages: List<Language> = listOf(Language.ENGLISH_US)
    override var phraseList: List<String> = listOf()
    internal var cloudRecognitionCaller: AzureCloudRecognitionCaller? = null
    override val logger: Logger = CommonUtils.getLogger(AzureRecognizer::class.java)
    override val supportedLanguages: List<Language> = listOf(// Arabic
            Language.ARABIC_AE,
            Language.ARABIC_BH,
            Language.ARABIC_EG,
            Language.ARABIC_KW,
            Language.ARABIC_QA,
            Language.ARABIC_SA,
            // Catalan and Chinese
            Language.CATALAN,
            Language.CHINESE_CMN,
            // Danish, German
            Language.DANISH,
            Language.GERMAN,
            // English
            Language.ENGLISH_AU,
            Language.ENGLISH_CA,
            Language.ENGLISH_GB,
            Language.ENGLISH_IN,
            Language.ENGLISH_NZ,
            Language.ENGLISH_US,
            // Spanish
            Language.SPANISH_ES,
            Language.SPANISH_MX,
            // Finnish
            Language.FINNISH,

            // French
            Language.FRENCH_CA,
            Language.FRENCH,

            // Gujarati
            Language.GUJARATI,

            // Hindi
            Language.HINDI,

            // Italian
            Language.ITALIAN,

            // Japanese
            Language.JAPANESE,

            // Korean
            Language.KOREAN,

            // Marathi
            Language.MARATHI,

            // Norwegian
            Language.NORWEGIAN,

            // Dutch
            Language.DUTCH,

            // Polish
            Language.POLISH,

            // Portuguese
            Language.PORTUGUESE_BR,
            Language.PORTUGUESE_PT,
            // Russian
            Language.RUSSIAN,
            // Swedish
            Language.SWEDISH,
            // Tamil
            Language.TAMIL,
            // Telugu
            Language.TELUGU,
            // Thai
            Language.THAI,
            // Turkish
            Language.TURKISH,

            // Mandarin
            Language.MANDARIN,
            Language.MANDARIN_SIMPLIFIED_HK,
            Language.MANDARIN_TRADITIONAL_TW
        )

    companion object {
        /**
         * The max amount of languages used at once for language auto-detection.
         */
        const val MAX_LANGUAGES = 2

        /**
         * A simple list with all the regions Azure currently supports
         */
        private val regions = listOf(
            "centralus", "eastus", "eastus2", "northcentralus", "southcentralus",
            "westcentralus", "westus", "westus2", "canadacentral", "brazilsouth",
            "eastasia", "southeastasia", "australiaeast", "centralindia",
            "japaneast", "japanwest", "koreacentral", "northeurope", "westeurope",
            "francecentral", "uksouth").sorted()

        /**
         * Returns a List of Strings containing all the supported regions
         */
        fun getRegions() = regions
    }

    /** Constructor **/
    constructor(credentials: Pair<String, String>): super() {
        this.credentials = credentials
    }

    constructor(ambientAudio: RingBuffer, credentials: Pair<String, String>) : super(ambientAudio = ambientAudio) {
        this.credentials = credentials
    }

    // Starts out closed so audio goes to the ambient buffer until recognition starts
    internal var safePushAudioInputStream: SafePushAudioInputStream = SafePushAudioInputStream().also { it.close() }

    /** AutomaticSpeechRecognizer overrides */

    /** Function that streams input to microsoft */
    override fun listenAudio(buffer: ByteArray) {
        // Audio is routed by the stream's state: open while recognizing, otherwise kept in the
        // ambient ring buffer.
        if (safePushAudioInputStream.isOpen) {
            safePushAudioInputStream.write(buffer)
        } else {
            ambientAudio.write(buffer)
        }
    }

    override fun startRecognition(eventSender: SenderForListeningEvents, listenEvent: ActionListen) {
        startCloudRecognition(eventSender, listenEvent)
    }

    fun startCloudRecognition(processHandler: SenderForListeningEvents, listenEvent: ActionListen,
                              givenRecognizer: AzureCloudRecognitionCaller? = null) {
        // Only a caller that is still active is closed; an inactive one is simply replaced below.
        cloudRecognitionCaller?.takeIf { it.isActive }?.close()
        // Each recognition gets a fresh stream, which opens it, so listenAudio stops filling the
        // ambient buffer from here on.
        safePushAudioInputStream = SafePushAudioInputStream()
        // Audio buffered before this point is written first, so it comes before any live audio
        // pushed by listenAudio.
        safePushAudioInputStream.write(ambientAudio.clear())
        // This must follow the stream swap, because the new recognizer reads its audio from the
        // stream that safePushAudioInputStream holds at this moment.
        cloudRecognitionCaller = givenRecognizer ?: createTranslatorForMicrosoftASR(listenEvent, processHandler)
        cloudRecognitionCaller?.start()
    }

    /**
     * Instantiate a new translator service for Microsoft ASR which operates concurrently and repeatedly.
     * @param event An Azure ASR specific ActionListen event
     * @param processHandler The handler for sending the response to
     */
    private fun createTranslatorForMicrosoftASR(event: ActionListen, processHandler: SenderForListeningEvents):
            AzureCloudRecognitionCaller{

        val speechConfig = createSpeechConfig(event.noSpeechTimeout, event.endSilTimeout)

        // Zero or one language uses a fixed source language; two or more switch to language
        // auto-detection.
        val speechRecognizer = if (languages.size <= 1) {
            SpeechRecognizer(speechConfig, getSourceLanguageConfig(),
                AudioConfig.fromStreamInput(safePushAudioInputStream.getAudioInputStream()))
        } else {
            SpeechRecognizer(speechConfig, getAutoDetectLanguageConfig(),
                AudioConfig.fromStreamInput(safePushAudioInputStream.getAudioInputStream()))
        }

        // Phrases are attached before the caller is built and started, so they apply from the
        // first audio on.
        speechRecognizer.addPhrases()
        return AzureCloudRecognitionCaller(processHandler, speechRecognizer, safePushAudioInputStream,
            event.maxSpeechTimeout.toLong())
    }


    override fun stopRecognition() {
        // The push stream stays as it is here; only close() also closes it and empties the ambient
        // buffer.
        cloudRecognitionCaller?.close()
    }

    override fun stopLogging() {
        // Logging not implemented
    }

    override fun startLogging(sessionName: String?, sessionTime: Int?,
                              cloudLoggerCredentials: CloudLoggerCredentials?) {
    }

    override fun close() {
        stopRecognition()
        safePushAudioInputStream.close()
        ambientAudio.clear()
    }

    /**
     * Creates a SpeechConfig for Azure
     */
    internal fun createSpeechConfig(noSpeechTimeout: Int, endSilenceTimeout: Int): SpeechConfig {
        // configure recognizer with key, no recognition results should be filtered, set timeouts and return verbose answers
        val config = SpeechConfig.fromSubscription(credentials.first, credentials.second)
        // Raw leaves profanity unmasked, so no words in the results are filtered.
        config.setProfanity(ProfanityOption.Raw)
        // Both timeouts are in milliseconds and go to the SDK as strings, e.g. 5000 becomes
        // "5000".
        config.setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, noSpeechTimeout.toString())
        config.setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, endSilenceTimeout.toString())
        // Detailed output gives verbose results rather than the simple form.
        config.outputFormat = OutputFormat.Detailed
        return config
    }


    /**
     * Creates a SourceLanguageConfig for Azure.
     */
    internal fun getSourceLanguageConfig() : SourceLanguageConfig {
        if (languages.isEmpty()) {
            return SourceLanguageConfig.fromLanguage(verifyLanguage(null).code)
        }

        // With several languages set, only the first is used here.
        return SourceLanguageConfig.fromLanguage(verifyLanguage(languages.first()).code)
    }

    /**
     * Creates a AutoDetectSourceLanguageConfig for Azure. A list of candidate languages can be supplied
     */
    internal fun getAutoDetectLanguageConfig(): AutoDetectSourceLanguageConfig {
        val amount = this.languages.size

        return when {
            // With an empty list, null is passed to verifyLanguage, the same as in
            // getSourceLanguageConfig.
            amount == 0 -> AutoDetectSourceLanguageConfig.fromLanguages(listOf(verifyLanguage(null).code))
            else -> AutoDetectSourceLanguageConfig.fromLanguages(getVerifiedLanguageCodes(amount))
        }
    }

    /**
     * Returns a list of language codes format of the first x languages of the languages list (language verified
     * and max MAX_LANGUAGES)
     */
    private fun getVerifiedLanguageCodes(amount: Int): List<String> {
        // This is logged every time a multi-language config is built, not just once.
        logger.info("Creating a language config for multiple languages, this increases recognition time with 4-10 seconds.")
        return when {
            // For example, with three languages set only the first two are verified and used. The
            // third is dropped, and an info log says so.
            amount > MAX_LANGUAGES -> {
                val verifiedLanguages = languages
                    .take(MAX_LANGUAGES)
                    .map { verifyLanguage(it).code }

                logger.info("More than $MAX_LANGUAGES languages provided to the Azure Recognizer, using the first "
                        + "$MAX_LANGUAGES (${verifiedLanguages.joinToString(",")})")

                verifiedLanguages
            }
            else -> languages.take(amount).map { verifyLanguage(it).code }
        }
    }

    /**
     * Adds all the words that are listed in the phraseList to the ASR service such that they increase the likelihood
     * of them being recognized.
     */
    internal fun SpeechRecognizer.addPhrases() {
        // The grammar is bound to this recognizer; an empty phraseList leaves it without phrases.
        val phraseListGrammar = PhraseListGrammar.fromRecognizer(this)
        phraseList.forEach {
            phraseListGrammar.addPhrase(it)
        }
    }
}
