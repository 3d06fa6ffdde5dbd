package brilato.gestures

/**
 * A named set of keyframes over face parameters (NECK_* ones go to the head), plus texture,
 * audio and LED events at frame times. Read from the gesture library or sent inline in an
 * ActionGesture.
 */
class Gesture(var name: String = "") {

    var frames: MutableList<Frame> = mutableListOf()

    /** The priority a gesture played on its own (e.g. a micro-expression's blink) gets. */
    var defaultPriority: Int = 0

    /** Every parameter some frame sets, in first-seen order; "reset" is a flag, not a parameter. */
    val paramNames: Set<String>
        get() = frames.flatMap { it.params.namedValues().keys }.filter { it != "reset" }.toCollection(LinkedHashSet())
}
