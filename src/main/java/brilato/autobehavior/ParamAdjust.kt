package brilato.autobehavior

/**
 * An adjustment of one parameter to a random value between [freqFrom] and [freqTo].
 */
class ParamAdjust(
    var paramName: String = "",
    var freqFrom: Double = 0.0,
    var freqTo: Double = 0.0
)
