package brilato.event.requests

import brilato.event.Event

/**
 * Asks where the robot looks; answered with a ResponseFurhatGaze.
 */
class RequestFurhatGaze : Event() {
    class Builder : Event.Builder<RequestFurhatGaze>(RequestFurhatGaze())
}
