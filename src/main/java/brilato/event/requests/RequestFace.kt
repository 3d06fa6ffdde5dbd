package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the face (model, texture, parameters); answered with a ResponseFace.
 */
class RequestFace : Event() {
    class Builder : Event.Builder<RequestFace>(RequestFace())
}
