package brilato.event.actions

import brilato.event.Event
import brilato.records.SynthesizerAuthDetails
import brilato.util.Gender
import brilato.util.Language

/**
 * Chooses the voice: by name, else by gender (and language), else by language. The name "off"
 * turns speech synthesis off. Polly keys, if given, replace the saved ones instead.
 */
class ActionConfigVoice : Event() {
    @JvmField var name: String? = null
    @JvmField var gender: Gender? = null
    @JvmField var lang: Language? = null
    @JvmField var pollyAuthDetails: SynthesizerAuthDetails? = null
    @JvmField var notifyInterface: Boolean = false

    /** False when the name asks for no voice ("off"). */
    val enabled: Boolean
        get() = !"off".equals(name, ignoreCase = true)

    class Builder : Event.Builder<ActionConfigVoice>(ActionConfigVoice())
}
