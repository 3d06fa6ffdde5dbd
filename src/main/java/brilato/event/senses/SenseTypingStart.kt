package brilato.event.senses

import brilato.event.Event

/**
 * Sent when someone starts typing a message.
 */
class SenseTypingStart : Event() {
    class Builder : Event.Builder<SenseTypingStart>(SenseTypingStart())
}
