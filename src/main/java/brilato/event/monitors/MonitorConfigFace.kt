/*
 * An event carrying the face state after a change, plus flags for saving and interface notice.
 */
package brilato.event.monitors

import brilato.event.Event
import brilato.event.responses.ResponseFace

/**
 * Answers an ActionConfigFace with the face now in use.
 */
class MonitorConfigFace : Event() {
    @JvmField var successfulSave: Boolean = false
    @JvmField var notifyInterface: Boolean = false
    /**
     * Null unless the builder is given a state.
     */
    @JvmField var state: ResponseFace? = null

    /**
     * Each setter returns the builder, so calls chain; buildEvent() hands out a copy with an id of
     * its own.
     */
    class Builder : Event.Builder<MonitorConfigFace>(MonitorConfigFace()) {
        fun successfulSave(successfulSave: Boolean) = apply { event.successfulSave = successfulSave }
        fun notifyInterface(notifyInterface: Boolean) = apply { event.notifyInterface = notifyInterface }
        fun state(state: ResponseFace?) = apply { event.state = state }
    }
}
