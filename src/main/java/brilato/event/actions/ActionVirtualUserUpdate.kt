package brilato.event.actions

import brilato.event.Event
import brilato.records.Location
import brilato.records.Rotation

/**
 * Moves a virtual user; without a rotation the head faces the robot from its new position.
 */
class ActionVirtualUserUpdate : Event() {
    @JvmField var userId: String = ""
    @JvmField var position: Location? = null
    @JvmField var rotation: Rotation? = null

    class Builder : Event.Builder<ActionVirtualUserUpdate>(ActionVirtualUserUpdate())
}
