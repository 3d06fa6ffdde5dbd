package brilato.gestures

import brilato.records.Pixel
import brilato.records.Record

/**
 * Parameter targets reached at each of [time] (seconds from the gesture's start). A frame whose
 * params hold "reset": true brings every parameter of the gesture to 0 at its times. A
 * persistent frame keeps its parameters at its values after the gesture ends.
 */
class Frame(var time: List<Double>? = null, var persist: Boolean = false) {

    /** Parameter name to target value: 0..1 for morphs, degrees for NECK_* params. */
    var params: Record = Record()

    /** A texture the face switches to at the frame's times. */
    var texture: String? = null

    /** An audio URL played at the frame's times. */
    var audio: String? = null

    /** A solid LED colour set at the frame's times. */
    var led: Pixel? = null
}
