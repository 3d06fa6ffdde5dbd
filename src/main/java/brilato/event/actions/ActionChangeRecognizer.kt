package brilato.event.actions

import brilato.event.Event

/**
 * Switches to another speech recognizer, by name ("Google", "Azure").
 */
class ActionChangeRecognizer : Event() {
    @JvmField var recognizerName: String = ""

    class Builder : Event.Builder<ActionChangeRecognizer>(ActionChangeRecognizer())
}
