package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the names of the gesture library; answered with a ResponseGlobalGestures.
 */
class RequestGlobalGestures : Event() {
    class Builder : Event.Builder<RequestGlobalGestures>(RequestGlobalGestures())
}
