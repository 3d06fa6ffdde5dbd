/*
 * An event carrying a snapshot of the recognizer settings and a notifyInterface flag, filled
 * through a chaining builder.
 */
package brilato.event.monitors

import brilato.event.Event
import brilato.event.responses.ResponseRecognizer

/**
 * Answers an ActionConfigRecognizer with the recognizer settings now in use.
 */
class MonitorConfigRecognizer : Event() {
    /**
     * Null until state() is called on the builder.
     */
    @JvmField var state: ResponseRecognizer? = null
    @JvmField var notifyInterface: Boolean = false

    /**
     * May be refilled and built again, since buildEvent() copies the event and gives the copy a
     * fresh id.
     */
    class Builder : Event.Builder<MonitorConfigRecognizer>(MonitorConfigRecognizer()) {
        fun state(state: ResponseRecognizer?) = apply { event.state = state }
        fun notifyInterface(notifyInterface: Boolean) = apply { event.notifyInterface = notifyInterface }
    }
}
