package brilato.gestures

import brilato.records.Record

/**
 * The gesture library, read once from gestures.json beside this class: a JSON list of gestures.
 */
object Gestures {

    private val gestures: Map<String, Gesture> = Gestures::class.java.getResourceAsStream("gestures.json").use {
        Record.mapper.readValue(it, Array<Gesture>::class.java).associateBy { gesture -> gesture.name }
    }

    /** Throws NoSuchElementException for a name the library lacks. */
    fun getByName(name: String): Gesture = gestures.getValue(name)

    fun getGestureNames(): List<String> = gestures.keys.toList()
}
