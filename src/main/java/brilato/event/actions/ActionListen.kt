package brilato.event.actions

import brilato.event.Event

/**
 * Starts listening for one utterance. The timeouts are in milliseconds.
 */
class ActionListen : Event() {
    /** Null uses the recognizer's own setting. */
    @JvmField var interimResults: Boolean? = null
    /** How many alternatives the result lists. */
    @JvmField var nbest: Int = 1
    /** Gives up when no speech has started within this time. */
    @JvmField var noSpeechTimeout: Int = 5000
    /** Silence that ends the utterance. */
    @JvmField var endSilTimeout: Int = 1000
    /** The longest utterance taken. */
    @JvmField var maxSpeechTimeout: Int = 15000

    class Builder : Event.Builder<ActionListen>(ActionListen())
}
