package brilato.event.actions

import brilato.event.Event
import brilato.gestures.Gesture

/**
 * Plays a gesture: the one given inline, or else the library gesture of that name.
 */
class ActionGesture : Event() {
    var gesture: Gesture? = null
    /** An inline gesture goes by its own name unless one is given. */
    var name: String = ""
        get() = field.ifEmpty { gesture?.name ?: field }
    /** A running trajectory of a higher priority is not replaced. */
    var priority: Int = 0

    class Builder : Event.Builder<ActionGesture>(ActionGesture()) {
        fun gesture(gesture: Gesture) = apply { event.gesture = gesture }

        fun priority(priority: Int) = apply { event.priority = priority }
    }
}
