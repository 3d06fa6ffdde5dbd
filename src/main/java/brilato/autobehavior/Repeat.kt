package brilato.autobehavior

import brilato.gestures.Gesture

/**
 * Something done again and again, each time after a random wait of [freqFrom] to [freqTo]
 * milliseconds: the [gesture] if there is one, otherwise the [adjustments].
 */
class Repeat(
    var freqFrom: Int? = null,
    var freqTo: Int? = null,
    var gesture: Gesture? = null,
    var adjustments: List<ParamAdjust>? = null
)
