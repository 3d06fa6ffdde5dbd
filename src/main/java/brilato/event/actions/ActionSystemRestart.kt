package brilato.event.actions

import brilato.event.Event

/**
 * Ends the process, so that whatever runs it starts it again.
 */
class ActionSystemRestart : Event() {
    class Builder : Event.Builder<ActionSystemRestart>(ActionSystemRestart())
}
