/*
 * Marks the start of a gesture by name, action id and priority; the Builder fills these on one
 * instance and each setter returns the builder for chaining.
 */
package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when the gesture of an ActionGesture starts.
 */
class MonitorGestureStart : Event() {
    @JvmField var name: String? = null
    @JvmField var action: String? = null
    /**
     * Stays 0 when the builder never sets it.
     */
    @JvmField var priority: Int = 0

    class Builder : Event.Builder<MonitorGestureStart>(MonitorGestureStart()) {
        fun name(name: String?) = apply { event.name = name }
        fun action(action: String?) = apply { event.action = action }
        fun priority(priority: Int) = apply { event.priority = priority }
    }
}
