package brilato.event.responses

import brilato.event.Event
import brilato.records.Location

/**
 * The microphone set-up: the devices there are, the one in use, its speech level and where it
 * sits relative to the head.
 */
class ResponseMicrophones : Event() {
    @JvmField var availableDevices: List<String> = emptyList()
    @JvmField var microphone: String? = null
    /** The energy level the voice activity detection takes as speech. */
    @JvmField var speechLevel: Int = 0
    /** Port of the audio level WebSocket. */
    @JvmField var vadPort: Int = 0
    @JvmField var location: Location = microphoneLocation

    class Builder : Event.Builder<ResponseMicrophones>(ResponseMicrophones()) {
        fun availableDevices(availableDevices: List<String>) = apply { event.availableDevices = availableDevices }
        fun microphone(microphone: String?) = apply { event.microphone = microphone }
        fun speechLevel(speechLevel: Int) = apply { event.speechLevel = speechLevel }
        fun vadPort(vadPort: Int) = apply { event.vadPort = vadPort }
        fun location(location: Location) = apply { event.location = location }
    }

    companion object {
        /** Where a microphone sits until it is configured: at the head's origin. */
        @JvmField
        val microphoneLocation: Location = Location(0.0, 0.0, 0.0)

        @JvmStatic
        fun getMicrophoneLocation(): Location = microphoneLocation
    }
}
