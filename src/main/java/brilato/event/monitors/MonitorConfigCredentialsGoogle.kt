package brilato.event.monitors

import brilato.event.Event

/**
 * Whether the Google credentials of an ActionConfigCredentialsGoogle were saved.
 */
class MonitorConfigCredentialsGoogle : Event() {
    @JvmField var succesfulSave: Boolean = false

    class Builder : Event.Builder<MonitorConfigCredentialsGoogle>(MonitorConfigCredentialsGoogle()) {
        fun succesfulSave(succesfulSave: Boolean) = apply { event.succesfulSave = succesfulSave }
    }
}
