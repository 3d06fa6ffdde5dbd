package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when the mouth starts moving for a speech; `action` is the id of that speech.
 */
class MonitorLipSyncStart : Event() {
    @JvmField var action: String? = null

    class Builder : Event.Builder<MonitorLipSyncStart>(MonitorLipSyncStart()) {
        fun action(action: String?) = apply { event.action = action }
    }
}
