/*
 * Reports the result of a speaker configuration change as two flags and a ResponseSpeaker
 * snapshot, filled through a Builder that writes to the single instance it was constructed with.
 */
package brilato.event.monitors

import brilato.event.Event
import brilato.event.responses.ResponseSpeaker

/**
 * Answers an ActionConfigSpeaker with the output device now in use.
 */
class MonitorConfigSpeaker : Event() {
    @JvmField var successfulSave: Boolean = false
    @JvmField var notifyInterface: Boolean = false
    @JvmField var state: ResponseSpeaker? = null

    /**
     * Each setter returns the builder itself through apply, so calls chain in any order; fields
     * never set keep their defaults of false and null.
     */
    class Builder : Event.Builder<MonitorConfigSpeaker>(MonitorConfigSpeaker()) {
        fun successfulSave(successfulSave: Boolean) = apply { event.successfulSave = successfulSave }
        fun notifyInterface(notifyInterface: Boolean) = apply { event.notifyInterface = notifyInterface }
        fun state(state: ResponseSpeaker?) = apply { event.state = state }
    }
}
