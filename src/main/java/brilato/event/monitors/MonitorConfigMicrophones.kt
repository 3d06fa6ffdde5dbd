package brilato.event.monitors

import brilato.event.Event
import brilato.event.responses.ResponseMicrophones

/**
 * Answers an ActionConfigMicrophones (and is sent at start) with the microphone set-up now in use.
 */
class MonitorConfigMicrophones : Event() {
    @JvmField var state: ResponseMicrophones? = null
    @JvmField var successfulSave: Boolean = false
    @JvmField var notifyInterface: Boolean = false

    class Builder : Event.Builder<MonitorConfigMicrophones>(MonitorConfigMicrophones()) {
        fun state(state: ResponseMicrophones?) = apply { event.state = state }
        fun successfulSave(successfulSave: Boolean) = apply { event.successfulSave = successfulSave }
        fun notifyInterface(notifyInterface: Boolean) = apply { event.notifyInterface = notifyInterface }
    }
}
