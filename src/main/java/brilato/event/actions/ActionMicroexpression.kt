package brilato.event.actions

import brilato.autobehavior.Microexpression
import brilato.event.Event

/**
 * Replaces the micro-expression (blinks, small movements) that the face plays on its own.
 */
class ActionMicroexpression : Event() {
    @JvmField var microexpression: Microexpression? = null

    class Builder : Event.Builder<ActionMicroexpression>(ActionMicroexpression()) {
        fun microexpression(microexpression: Microexpression?) = apply { event.microexpression = microexpression }
    }
}
