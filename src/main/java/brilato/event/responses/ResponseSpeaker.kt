package brilato.event.responses

import brilato.event.Event

/**
 * The audio output device in use and the devices there are.
 */
class ResponseSpeaker : Event() {
    @JvmField var speaker: String? = null
    @JvmField var speakerList: List<String> = emptyList()

    class Builder : Event.Builder<ResponseSpeaker>(ResponseSpeaker()) {
        fun speaker(speaker: String?) = apply { event.speaker = speaker }
        fun speakerList(speakerList: List<String>) = apply { event.speakerList = speakerList }
    }
}
