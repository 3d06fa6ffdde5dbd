/*
 * An event carrying the yes-or-no outcome of a password change attempt.
 */
package brilato.event.monitors

import brilato.event.Event

/**
 * Whether an ActionChangePassword changed the password.
 */
class MonitorChangePassword : Event() {
    /**
     * Stays false unless the builder sets it, so a failure needs no setter call.
     */
    @JvmField var passwordChangeResult: Boolean = false

    class Builder : Event.Builder<MonitorChangePassword>(MonitorChangePassword()) {
        fun passwordChangeResult(passwordChangeResult: Boolean) = apply { event.passwordChangeResult = passwordChangeResult }
    }
}
