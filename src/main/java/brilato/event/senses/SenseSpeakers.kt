package brilato.event.senses

import brilato.event.Event
import brilato.event.responses.ResponseSpeaker

/**
 * Sent when the audio output devices have changed, with the device in use and those there are.
 */
class SenseSpeakers : Event() {
    @JvmField var state: ResponseSpeaker? = null

    class Builder : Event.Builder<SenseSpeakers>(SenseSpeakers()) {
        fun state(state: ResponseSpeaker?) = apply { event.state = state }
    }
}
