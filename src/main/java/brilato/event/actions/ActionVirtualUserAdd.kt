package brilato.event.actions

import brilato.event.Event
import brilato.records.Location

/**
 * Adds a virtual user; without an id one is made up, without a position it stands in front.
 */
class ActionVirtualUserAdd : Event() {
    @JvmField var position: Location? = null
    @JvmField var userId: String? = null

    class Builder : Event.Builder<ActionVirtualUserAdd>(ActionVirtualUserAdd())
}
