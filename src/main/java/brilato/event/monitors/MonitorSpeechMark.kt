package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when a speech reaches one of its marks (`<mark name="..."/>` in the text).
 */
class MonitorSpeechMark : Event() {
    @JvmField var name: String? = null
    @JvmField var action: String? = null

    class Builder : Event.Builder<MonitorSpeechMark>(MonitorSpeechMark()) {
        fun name(name: String?) = apply { event.name = name }
        fun action(action: String?) = apply { event.action = action }
    }
}
