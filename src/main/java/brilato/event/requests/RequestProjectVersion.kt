package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the project version; answered with a ResponseProjectVersion.
 */
class RequestProjectVersion : Event() {
    class Builder : Event.Builder<RequestProjectVersion>(RequestProjectVersion())
}
