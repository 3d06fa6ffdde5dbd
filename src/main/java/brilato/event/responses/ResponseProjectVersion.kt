/*
 * Carries the project version as one nullable string, assigned through a Builder whose setter
 * returns the builder for chaining.
 */
package brilato.event.responses

import brilato.event.Event

/**
 * The project version.
 */
class ResponseProjectVersion : Event() {
    @JvmField var versionNumber: String? = null

    class Builder : Event.Builder<ResponseProjectVersion>(ResponseProjectVersion()) {
        fun versionNumber(versionNumber: String?) = apply { event.versionNumber = versionNumber }
    }
}
