package brilato.event.actions

import brilato.event.Event

/**
 * New credentials for the Azure recognizer, saved with the recognizer settings.
 */
class ActionConfigCredentialsAzure : Event() {
    @JvmField var azureKey: String = ""
    @JvmField var azureRegion: String = ""

    class Builder : Event.Builder<ActionConfigCredentialsAzure>(ActionConfigCredentialsAzure())
}
