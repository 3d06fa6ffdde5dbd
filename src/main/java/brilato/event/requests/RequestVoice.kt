package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the voice and the voices there are; answered with a ResponseVoice.
 */
class RequestVoice : Event() {
    class Builder : Event.Builder<RequestVoice>(RequestVoice())
}
