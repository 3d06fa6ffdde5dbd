package brilato.event.actions

import brilato.event.Event

/**
 * Chooses the audio output device, by name.
 */
class ActionConfigSpeaker : Event() {
    @JvmField var speaker: String? = null
    @JvmField var notifyInterface: Boolean = false

    class Builder : Event.Builder<ActionConfigSpeaker>(ActionConfigSpeaker())
}
