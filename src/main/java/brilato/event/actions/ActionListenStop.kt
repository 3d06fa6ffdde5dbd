package brilato.event.actions

import brilato.event.Event

/**
 * Stops the listening in progress.
 */
class ActionListenStop : Event() {
    class Builder : Event.Builder<ActionListenStop>(ActionListenStop())
}
