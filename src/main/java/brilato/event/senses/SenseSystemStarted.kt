/*
 * An event without fields; its Builder only supplies a fresh instance.
 */
package brilato.event.senses

import brilato.event.Event

/**
 * The system runs.
 */
class SenseSystemStarted : Event() {
    class Builder : Event.Builder<SenseSystemStarted>(SenseSystemStarted())
}
