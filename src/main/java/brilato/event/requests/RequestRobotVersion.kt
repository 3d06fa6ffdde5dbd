package brilato.event.requests

import brilato.event.Event

/**
 * Asks for the robot version; answered with a ResponseRobotVersion.
 */
class RequestRobotVersion : Event() {
    class Builder : Event.Builder<RequestRobotVersion>(RequestRobotVersion())
}
