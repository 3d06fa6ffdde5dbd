package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when a speech reaches a prominent (stressed) phone.
 */
class MonitorSpeechProminence : Event() {
    @JvmField var action: String? = null

    class Builder : Event.Builder<MonitorSpeechProminence>(MonitorSpeechProminence()) {
        fun action(action: String?) = apply { event.action = action }
    }
}
