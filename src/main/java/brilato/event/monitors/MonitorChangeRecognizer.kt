/*
 * An event reporting whether a switch of speech recognizer took effect.
 */
package brilato.event.monitors

import brilato.event.Event

/**
 * Whether an ActionChangeRecognizer switched the recognizer.
 */
class MonitorChangeRecognizer : Event() {
    /**
     * Stays false unless success(true) is called before buildEvent().
     */
    @JvmField var success: Boolean = false

    class Builder : Event.Builder<MonitorChangeRecognizer>(MonitorChangeRecognizer()) {
        fun success(success: Boolean) = apply { event.success = success }
    }
}
