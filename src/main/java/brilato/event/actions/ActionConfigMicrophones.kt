package brilato.event.actions

import brilato.event.Event
import brilato.records.Location

/**
 * Changes the microphone set-up; each field left unset keeps what is in use.
 */
class ActionConfigMicrophones : Event() {
    /** Asks AudioCore to look for microphones again (robot mode). */
    @JvmField var refresh: Boolean = false
    @JvmField var microphone: String? = null
    /** Where the microphone sits relative to the head. */
    @JvmField var location: Location? = null
    @JvmField var speechLevel: Int? = null
    @JvmField var notifyInterface: Boolean = false

    class Builder : Event.Builder<ActionConfigMicrophones>(ActionConfigMicrophones())
}
