package brilato.event.senses

import brilato.event.Event

/**
 * The user the speech comes from, by the direction it arrives from.
 */
class SenseSpeechDirection : Event() {
    @JvmField var userId: String? = null

    class Builder : Event.Builder<SenseSpeechDirection>(SenseSpeechDirection()) {
        fun userId(userId: String?) = apply { event.userId = userId }
    }
}
