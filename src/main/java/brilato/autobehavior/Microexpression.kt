package brilato.autobehavior

/**
 * Behaviour the face runs on its own while nothing else drives it: gestures or parameter
 * adjustments repeated at random intervals, and slow random fluctuations of parameters.
 */
class Microexpression(
    var repeats: List<Repeat> = listOf(),
    var fluctuations: List<Fluctuation> = listOf()
)
