package brilato.event.monitors

import brilato.event.Event

/**
 * Whether an ActionLoginAccess had the right password; sent back to the asking session.
 */
class MonitorLoginAccess : Event() {
    @JvmField var loginApproved: Boolean = false

    class Builder : Event.Builder<MonitorLoginAccess>(MonitorLoginAccess()) {
        fun loginApproved(loginApproved: Boolean) = apply { event.loginApproved = loginApproved }
    }
}
