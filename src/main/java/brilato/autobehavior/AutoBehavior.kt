package brilato.autobehavior

import brilato.gestures.Gestures

/**
 * What the face does by default: a blink every 2 to 6 seconds, and the gaze and brows drifting
 * slightly (gaze in degrees, brows as morph weights).
 */
val DEFAULT_MICRO_EXPRESSION: Microexpression = Microexpression(
    repeats = listOf(Repeat(freqFrom = 2000, freqTo = 6000, gesture = Gestures.getByName("Blink"))),
    fluctuations = listOf(
        Fluctuation(freq = 0.5, range = 1.5, adjust = 0.0, list = listOf("GAZE_PAN")),
        Fluctuation(freq = 0.5, range = 1.0, adjust = 0.0, list = listOf("GAZE_TILT")),
        Fluctuation(freq = 0.2, range = 0.05, adjust = 0.05, list = listOf("BROW_UP_LEFT", "BROW_UP_RIGHT"))
    )
)
