package brilato.autobehavior

/**
 * Random drift of the parameters in [list], all moved together by one low-pass filter built from
 * [freq] (cut-off, Hz), [range] (amplitude, in the parameters' unit) and [adjust] (offset).
 */
class Fluctuation(
    var freq: Double? = null,
    var range: Double? = null,
    var adjust: Double? = null,
    var list: List<String> = listOf()
)
