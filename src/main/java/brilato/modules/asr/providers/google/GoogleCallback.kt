/*
 * Adapts endpointer callbacks to a SenderForListeningEvents: start and end of speech are forwarded
 * directly, and each recognition result is dispatched by its type to the interim, silence or final
 * handler. Before dispatch, the result's language passes through verifyLanguage, which falls back
 * to the sender's own language for null, empty or unsupported codes and maps "cmn" codes to a
 * Mandarin variant.
 */
package brilato.modules.asr.providers.google

import brilato.asr.RecognitionType
import brilato.modules.asr.EndpointerCallback
import brilato.modules.asr.RecognitionResult
import brilato.modules.asr.SenderForListeningEvents
import brilato.util.CommonUtils
import brilato.util.Language

class GoogleCallback(val eventSender: SenderForListeningEvents) : EndpointerCallback {

    val logger = CommonUtils.getLogger(GoogleCallback::class.java)

    override fun startOfSpeech(timestamp: Float) {
        eventSender.startOfSpeech()
    }

    override fun recognitionResult(result: RecognitionResult) {

        val language = verifyLanguage(result.language)

        when (result.type) {
            RecognitionType.INTERIM -> {

                eventSender.processInterimSpeech(result.text,
                    result.conf,
                    result.length,
                    result.audiolength ?: -1,
                    language)
            }
            RecognitionType.SILENCE -> {
                // Silence is reported as silent speech followed immediately by end of speech.
                eventSender.silentSpeech()
                eventSender.endOfSpeech()
            }
            else -> {
                eventSender.finalSpeech(result.text,
                    result.conf,
                    result.nbest,
                    result.length,
                    result.audiolength ?: -1,
                    result.type,
                    language)
            }
        }
    }

    override fun endOfSpeech(timestamp: Float) {
        eventSender.endOfSpeech()
    }

     internal fun verifyLanguage(lang: Language?): Language? =
        if (lang == null) {
            eventSender.language
        }else{
            val lowercasedLang = lang.code.lowercase()

            if (lowercasedLang.isEmpty()) {
                eventSender.language
            } else if (Language.getCodes().map { it.lowercase() }.contains(lowercasedLang)) {
                lang
            }else if(lowercasedLang.contains("cmn")){
                mapLanguageCodeToMandarinDialect(lowercasedLang)
            } else {
                logger.warn("Found a non-supported language code: $lowercasedLang . Using default (${eventSender.language.code}) language code instead")
                eventSender.language
            }

        }

    private fun mapLanguageCodeToMandarinDialect(languageCode: String): Language{
        // Codes mentioning Taiwan map to traditional Mandarin, all others to the default Mandarin
        return when {
            // For example "cmn-hant-tw" maps to MANDARIN_TRADITIONAL_TW, while "cmn-hans-cn" falls
            // through to MANDARIN.
            languageCode.contains("tw") -> Language.MANDARIN_TRADITIONAL_TW
            else -> Language.MANDARIN
        }

    }
}
