package brilato.event.senses

import brilato.event.Event
import brilato.event.responses.ResponseMicrophones

/**
 * Sent when AudioCore has refreshed the microphones, with the set-up now in use.
 */
class SenseMicrophones : Event() {
    @JvmField var state: ResponseMicrophones? = null

    class Builder : Event.Builder<SenseMicrophones>(SenseMicrophones()) {
        fun state(state: ResponseMicrophones?) = apply { event.state = state }
    }
}
