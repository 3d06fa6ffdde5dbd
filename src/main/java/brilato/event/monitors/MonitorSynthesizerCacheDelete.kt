package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when the cache of synthesized speech has been emptied.
 */
class MonitorSynthesizerCacheDelete : Event() {
    class Builder : Event.Builder<MonitorSynthesizerCacheDelete>(MonitorSynthesizerCacheDelete())
}
