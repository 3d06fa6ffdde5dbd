package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the recognizer settings; answered with a ResponseRecognizer.
 */
class RequestRecognizer : Event() {
    class Builder : Event.Builder<RequestRecognizer>(RequestRecognizer())
}
