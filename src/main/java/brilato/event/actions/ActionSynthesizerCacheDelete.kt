package brilato.event.actions

import brilato.event.Event

/**
 * Empties the cache of synthesized speech.
 */
class ActionSynthesizerCacheDelete : Event() {
    class Builder : Event.Builder<ActionSynthesizerCacheDelete>(ActionSynthesizerCacheDelete())
}
