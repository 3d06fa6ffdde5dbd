package brilato.event.monitors

import brilato.event.Event

/**
 * Sent when listening starts, before any speech event of that listening.
 */
class MonitorListenStart : Event() {
    class Builder : Event.Builder<MonitorListenStart>(MonitorListenStart())
}
