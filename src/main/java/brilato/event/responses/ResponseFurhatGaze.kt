package brilato.event.responses

import brilato.event.Event
import brilato.records.Location
import brilato.records.Rotation

/**
 * Where the robot looks: the gaze target and the head's rotation.
 */
class ResponseFurhatGaze : Event() {
    @JvmField var location: Location? = null
    @JvmField var rotation: Rotation? = null

    class Builder : Event.Builder<ResponseFurhatGaze>(ResponseFurhatGaze()) {
        fun location(location: Location?) = apply { event.location = location }
        fun rotation(rotation: Rotation?) = apply { event.rotation = rotation }
    }
}
