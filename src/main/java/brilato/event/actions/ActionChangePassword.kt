package brilato.event.actions

import brilato.event.Event

/**
 * Changes the password; only done when the old one is right.
 */
class ActionChangePassword : Event() {
    @JvmField var oldPassword: String = ""
    @JvmField var newPassword: String? = null

    class Builder : Event.Builder<ActionChangePassword>(ActionChangePassword())
}
