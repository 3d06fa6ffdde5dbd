package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when a speech starts playing.
 */
class MonitorSpeechStart : Event() {
    @JvmField var action: String? = null
    @JvmField var text: String = ""
    /** Name of the cached audio file. */
    @JvmField var cacheFile: String? = null
    @JvmField var displayText: String? = null
    /** Length of the audio (ms). */
    @JvmField var length: Int = 0

    class Builder : Event.Builder<MonitorSpeechStart>(MonitorSpeechStart()) {
        fun action(action: String?) = apply { event.action = action }
        fun text(text: String) = apply { event.text = text }
        fun cacheFile(cacheFile: String?) = apply { event.cacheFile = cacheFile }
        fun displayText(displayText: String?) = apply { event.displayText = displayText }
        fun length(length: Int) = apply { event.length = length }
    }
}
