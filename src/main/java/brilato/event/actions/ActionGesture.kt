package brilato.event.actions

import brilato.event.Event
import brilato.gestures.Gesture

/**
 * Plays a gesture: the one given inline, or else the library gesture of that name.
 */
class ActionGesture : Event() {
    var gesture: Gesture? = null
    var name: String = ""
    /** A running trajectory of a higher priority is not replaced. */
    var priority: Int = 0

    class Builder : Event.Builder<ActionGesture>(ActionGesture()) {
        /** The gesture's name goes with it, for the monitor events. */
        fun gesture(gesture: Gesture) = apply {
            event.gesture = gesture
            event.name = gesture.name
        }

        fun priority(priority: Int) = apply { event.priority = priority }
    }
}
