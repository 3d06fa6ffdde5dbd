package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the microphone set-up; answered with a ResponseMicrophones.
 */
class RequestMicrophones : Event() {
    class Builder : Event.Builder<RequestMicrophones>(RequestMicrophones())
}
