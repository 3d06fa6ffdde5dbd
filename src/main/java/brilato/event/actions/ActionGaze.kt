package brilato.event.actions

import brilato.event.Event
import brilato.records.Location

/**
 * Turns the gaze to a location. The eyes follow at once; the neck moves when the target leaves
 * the slack band around the head's direction.
 */
class ActionGaze : Event() {
    /** Null keeps the last target. */
    @JvmField var location: Location? = null
    @JvmField var speed: Speed = Speed.MEDIUM
    /** Null derives the roll from pan and tilt. */
    @JvmField var roll: Double? = null
    /** Degrees the target may be off before the neck moves; null takes it from the mode. */
    @JvmField var slack: Int? = null
    @JvmField var mode: Mode? = null
    @JvmField var calculateSpline: Boolean = true

    enum class Speed { XSLOW, SLOW, MEDIUM, FAST, XFAST }

    /** EYES moves the eyes only (while they can reach), HEADPOSE always moves the neck. */
    enum class Mode { DEFAULT, EYES, HEADPOSE }

    class Builder : Event.Builder<ActionGaze>(ActionGaze()) {
        fun location(location: Location?) = apply { event.location = location }
        fun speed(speed: Speed) = apply { event.speed = speed }
        fun roll(roll: Double?) = apply { event.roll = roll }
        fun slack(slack: Int?) = apply { event.slack = slack }
        fun calculateSpline(calculateSpline: Boolean) = apply { event.calculateSpline = calculateSpline }
    }
}
