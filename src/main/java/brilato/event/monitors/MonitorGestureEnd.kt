package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when the gesture of an ActionGesture has ended or was stopped.
 */
class MonitorGestureEnd : Event() {
    @JvmField var action: String? = null
    @JvmField var name: String? = null
    @JvmField var priority: Int = 0

    class Builder : Event.Builder<MonitorGestureEnd>(MonitorGestureEnd()) {
        fun action(action: String?) = apply { event.action = action }
        fun name(name: String?) = apply { event.name = name }
        fun priority(priority: Int) = apply { event.priority = priority }
    }
}
