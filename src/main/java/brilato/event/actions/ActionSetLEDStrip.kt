package brilato.event.actions

import brilato.event.Event
import brilato.records.Pixel

/**
 * Sets each LED to its own colour; the strip must have one pixel per LED.
 */
class ActionSetLEDStrip : Event() {
    var pixels: List<Pixel> = emptyList()

    class Builder : Event.Builder<ActionSetLEDStrip>(ActionSetLEDStrip())
}
