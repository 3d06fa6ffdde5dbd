/*
 * One colour for the whole strip, set channel by channel through the builder.
 */
package brilato.event.actions

import brilato.event.Event

/**
 * Sets every LED to one colour (0-255 each).
 */
class ActionSetSolidLED : Event() {
    var red: Int = 0
    var green: Int = 0
    var blue: Int = 0

    class Builder : Event.Builder<ActionSetSolidLED>(ActionSetSolidLED()) {
        /**
         * Each setter stores its value without checking it; a channel left unset stays 0.
         */
        fun red(red: Int) = apply { event.red = red }
        fun green(green: Int) = apply { event.green = green }
        fun blue(blue: Int) = apply { event.blue = blue }
    }
}
