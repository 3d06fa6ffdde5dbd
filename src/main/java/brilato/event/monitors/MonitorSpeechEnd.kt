package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when a speech has ended.
 */
class MonitorSpeechEnd : Event() {
    @JvmField var action: String? = null
    /** Where the speech was stopped (ms), when it was stopped before its end; else null. */
    @JvmField var stopped: Int? = null
    /** No other speech is waiting. */
    @JvmField var emptyQueue: Boolean = false

    class Builder : Event.Builder<MonitorSpeechEnd>(MonitorSpeechEnd()) {
        fun action(action: String?) = apply { event.action = action }
        fun stopped(stopped: Int) = apply { event.stopped = stopped }
        fun emptyQueue(emptyQueue: Boolean) = apply { event.emptyQueue = emptyQueue }
    }
}
