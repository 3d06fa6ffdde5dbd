/*
 * Carries the names of the gesture library as one list, set through a chaining Builder.
 */
package brilato.event.responses

import brilato.event.Event

/**
 * The names of the gesture library.
 */
class ResponseGlobalGestures : Event() {
    /**
     * Empty, not null, until it is set.
     */
    @JvmField var listOfNames: List<String> = emptyList()

    class Builder : Event.Builder<ResponseGlobalGestures>(ResponseGlobalGestures()) {
        fun listOfNames(listOfNames: List<String>) = apply { event.listOfNames = listOfNames }
    }
}
