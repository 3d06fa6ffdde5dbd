package brilato.event.actions

import brilato.event.Event

/**
 * New credentials for the Google recognizer: the service account's JSON key, as text.
 */
class ActionConfigCredentialsGoogle : Event() {
    @JvmField var jsonCredentials: String = ""

    class Builder : Event.Builder<ActionConfigCredentialsGoogle>(ActionConfigCredentialsGoogle())
}
