package brilato.records

/**
 * A recognition hypothesis: the recognized text and its confidence.
 */
open class RecHyp(open var text: String = "", var conf: Float = 0f) : Record()
