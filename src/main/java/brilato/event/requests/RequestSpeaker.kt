package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the audio output device; answered with a ResponseSpeaker.
 */
class RequestSpeaker : Event() {
    class Builder : Event.Builder<RequestSpeaker>(RequestSpeaker())
}
