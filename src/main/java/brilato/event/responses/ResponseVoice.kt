package brilato.event.responses

import brilato.event.Event
import brilato.records.SynthesizerAuthDetails
import brilato.util.Gender
import brilato.util.Language

/**
 * The voice in use (its unique name), the voices there are and the saved Polly keys.
 */
class ResponseVoice : Event() {
    @JvmField var voice: String? = null
    @JvmField var voiceList: List<Voice> = emptyList()
    @JvmField var pollyAuthDetails: SynthesizerAuthDetails? = null

    /** One voice of the list; a voice is chosen by its name or its unique name. */
    class Voice {
        var name: String? = null
        var uniqueName: String? = null
        var gender: Gender? = null
        var language: Language? = null
    }

    class Builder : Event.Builder<ResponseVoice>(ResponseVoice()) {
        fun voice(voice: String?) = apply { event.voice = voice }
        fun voiceList(voiceList: List<Voice>) = apply { event.voiceList = voiceList }
        fun pollyAuthDetails(pollyAuthDetails: SynthesizerAuthDetails?) = apply { event.pollyAuthDetails = pollyAuthDetails }
    }
}
