package brilato.event.senses

import brilato.asr.RecognitionType
import brilato.event.Event
import brilato.records.RecHyp
import brilato.util.Language

/**
 * What was heard during a listening (`action` is the ActionListen's id): the text and its
 * confidence, or why there is none (`type`).
 */
class SenseSpeech : Event() {
    @JvmField var action: String? = null
    @JvmField var text: String = ""
    @JvmField var conf: Float = 0f
    /** Length of the speech (ms); -1 when unknown. */
    @JvmField var length: Int = -1
    @JvmField var userId: String? = null
    @JvmField var language: Language? = null
    @JvmField var type: RecognitionType = RecognitionType.FINAL
    /** Length of the audio listened to (ms); -1 when unknown. */
    @JvmField var audiolength: Int = -1
    /** The alternatives, best first. */
    @JvmField var nbest: List<RecHyp> = emptyList()

    class Builder : Event.Builder<SenseSpeech>(SenseSpeech()) {
        fun action(action: String?) = apply { event.action = action }
        fun text(text: String) = apply { event.text = text }
        fun conf(conf: Float) = apply { event.conf = conf }
        fun length(length: Int) = apply { event.length = length }
        fun userId(userId: String?) = apply { event.userId = userId }
        fun language(language: Language?) = apply { event.language = language }
        fun type(type: RecognitionType) = apply { event.type = type }
        fun audiolength(audiolength: Int) = apply { event.audiolength = audiolength }
        fun nbest(nbest: List<RecHyp>) = apply { event.nbest = nbest }
    }
}
