package brilato.event

/**
 * A part (a synthesizer, a native library) could not be set up.
 */
open class InitializationException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
