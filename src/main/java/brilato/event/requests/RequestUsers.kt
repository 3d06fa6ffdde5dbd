package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the users seen; answered with a SenseUsers.
 */
class RequestUsers : Event() {
    class Builder : Event.Builder<RequestUsers>(RequestUsers())
}
