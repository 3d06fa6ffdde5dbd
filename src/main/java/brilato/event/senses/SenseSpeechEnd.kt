package brilato.event.senses

import brilato.event.Event

/**
 * Sent when the speech of a listening has ended.
 */
class SenseSpeechEnd : Event() {
    @JvmField var action: String? = null
    @JvmField var userId: String? = null

    class Builder : Event.Builder<SenseSpeechEnd>(SenseSpeechEnd()) {
        fun action(action: String?) = apply { event.action = action }
        fun userId(userId: String?) = apply { event.userId = userId }
    }
}
