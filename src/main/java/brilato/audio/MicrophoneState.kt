/*
 * Holds the active microphone, the device names and the location. Assigning current stops the old
 * microphone and clears its audio listeners first.
 */
package brilato.audio

import brilato.records.Location

class MicrophoneState(firstMic: AbstractMicrophone, all: List<String>, location: Location) {
    var current: AbstractMicrophone = firstMic
        set(value) {
            field.stop()
            field.clearAudioListeners()
            field = value
        }

    var all: List<String> = all

    var location: Location = location

    val currentName
        get() = current.name

    /**
     * "USB Mic:2" shows as "USB Mic".
     */
    val prettyNames
        get() = all.map { it.substringBefore(":") }

    val prettyCurrentName
        get() = currentName.substringBefore(":")

    val channels
        get() = current.audioFormat.channels

}
