package brilato.event.senses

import brilato.event.Event

/**
 * Sent when speech starts during a listening.
 */
class SenseSpeechStart : Event() {
    @JvmField var action: String? = null
    /** How many people speak. */
    @JvmField var speakers: Int = 1
    @JvmField var userId: String? = null

    class Builder : Event.Builder<SenseSpeechStart>(SenseSpeechStart()) {
        fun action(action: String?) = apply { event.action = action }
        fun speakers(speakers: Int) = apply { event.speakers = speakers }
        fun userId(userId: String?) = apply { event.userId = userId }
    }
}
