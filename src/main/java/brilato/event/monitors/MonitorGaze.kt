/*
 * Describes the start of a gaze as an action id plus optional Location and Rotation records, each
 * set through a chaining Builder.
 */
package brilato.event.monitors

import brilato.event.Event
import brilato.records.Location
import brilato.records.Rotation

/**
 * Sent when a gaze starts, with where the head turns to.
 */
class MonitorGaze : Event() {
    @JvmField var action: String? = null
    @JvmField var location: Location? = null
    @JvmField var rotation: Rotation? = null

    /**
     * The setters accept null, so a gaze can carry a location without a rotation, or neither.
     */
    class Builder : Event.Builder<MonitorGaze>(MonitorGaze()) {
        fun action(action: String?) = apply { event.action = action }
        fun location(location: Location?) = apply { event.location = location }
        fun rotation(rotation: Rotation?) = apply { event.rotation = rotation }
    }
}
