package brilato.event.requests

import brilato.event.Event

/**
 * Asks whether the system runs; answered with a SenseSystemStarted.
 */
class RequestSystemStatus : Event() {
    class Builder : Event.Builder<RequestSystemStatus>(RequestSystemStatus())
}
