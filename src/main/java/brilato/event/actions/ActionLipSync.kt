package brilato.event.actions

import brilato.event.Event
import brilato.records.Transcription

/**
 * Moves the mouth along the phones of a speech; `action` is the id of that speech.
 */
class ActionLipSync : Event() {
    @JvmField var phones: Transcription? = null
    @JvmField var action: String? = null

    class Builder : Event.Builder<ActionLipSync>(ActionLipSync()) {
        fun action(action: String?) = apply { event.action = action }
        fun phones(phones: Transcription?) = apply { event.phones = phones }
    }
}
