package brilato.event.actions

import brilato.event.Event

/**
 * Asks for access with a password; the answer goes back to the sender's session.
 */
class ActionLoginAccess : Event() {
    @JvmField var password: String = ""

    class Builder : Event.Builder<ActionLoginAccess>(ActionLoginAccess())
}
