package brilato.event.actions

import brilato.event.Event

/**
 * Stops the speech playing.
 */
class ActionSpeechStop : Event() {
    class Builder : Event.Builder<ActionSpeechStop>(ActionSpeechStop())
}
