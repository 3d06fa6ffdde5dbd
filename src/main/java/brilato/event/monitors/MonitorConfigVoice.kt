/*
 * Reports the result of a voice configuration change as two flags plus a ResponseVoice snapshot,
 * filled through a Builder on a single instance.
 */
package brilato.event.monitors

import brilato.event.Event
import brilato.event.responses.ResponseVoice

/**
 * Answers an ActionConfigVoice with the voice now in use.
 */
class MonitorConfigVoice : Event() {
    @JvmField var notifyInterface: Boolean = false
    @JvmField var successfulSave: Boolean = false
    /**
     * Null when the builder's state setter is never called or is given null.
     */
    @JvmField var state: ResponseVoice? = null

    class Builder : Event.Builder<MonitorConfigVoice>(MonitorConfigVoice()) {
        fun notifyInterface(notifyInterface: Boolean) = apply { event.notifyInterface = notifyInterface }
        fun successfulSave(successfulSave: Boolean) = apply { event.successfulSave = successfulSave }
        fun state(state: ResponseVoice?) = apply { event.state = state }
    }
}
