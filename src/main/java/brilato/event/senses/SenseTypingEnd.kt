package brilato.event.senses

import brilato.event.Event

/**
 * A typed message, taken as if it had been said.
 */
class SenseTypingEnd : Event() {
    @JvmField var messageText: String = ""

    class Builder : Event.Builder<SenseTypingEnd>(SenseTypingEnd())
}
