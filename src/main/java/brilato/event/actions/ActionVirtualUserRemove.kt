/*
 * An event naming one virtual user to remove, by userId.
 */
package brilato.event.actions

import brilato.event.Event

/**
 * Removes a virtual user.
 */
class ActionVirtualUserRemove : Event() {
    /**
     * Empty by default; the builder has no setter for it.
     */
    @JvmField var userId: String = ""

    class Builder : Event.Builder<ActionVirtualUserRemove>(ActionVirtualUserRemove())
}
