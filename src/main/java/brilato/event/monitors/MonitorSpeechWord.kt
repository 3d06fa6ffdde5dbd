package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when a speech reaches a word; `position` is the word's index in the text.
 */
class MonitorSpeechWord : Event() {
    @JvmField var action: String? = null
    @JvmField var word: String? = null
    @JvmField var position: Int = 0

    class Builder : Event.Builder<MonitorSpeechWord>(MonitorSpeechWord()) {
        fun action(action: String?) = apply { event.action = action }
        fun word(word: String?) = apply { event.word = word }
        fun position(position: Int) = apply { event.position = position }
    }
}
