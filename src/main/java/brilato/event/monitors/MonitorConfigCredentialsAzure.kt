package brilato.event.monitors

import brilato.event.Event

/**
 * Whether the Azure credentials of an ActionConfigCredentialsAzure were saved.
 */
class MonitorConfigCredentialsAzure : Event() {
    @JvmField var succesfulSave: Boolean = false

    class Builder : Event.Builder<MonitorConfigCredentialsAzure>(MonitorConfigCredentialsAzure()) {
        fun succesfulSave(succesfulSave: Boolean) = apply { event.succesfulSave = succesfulSave }
    }
}
