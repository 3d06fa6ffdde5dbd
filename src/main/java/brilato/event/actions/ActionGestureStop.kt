package brilato.event.actions

import brilato.event.Event

/**
 * Stops the gesture started by the action with this id; with no action, every running gesture.
 */
class ActionGestureStop : Event() {
    var action: String? = null

    class Builder : Event.Builder<ActionGestureStop>(ActionGestureStop())
}
