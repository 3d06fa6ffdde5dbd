package brilato.event.actions

import brilato.event.Event
import brilato.flow.kotlin.util.CloudLoggerCredentials
import brilato.util.Language

/**
 * Changes the recognizer settings; a null field leaves that setting as it is.
 */
class ActionConfigRecognizer : Event() {
    /** The first language is the primary one. A val, so the module can test it and use it. */
    @JvmField val language: List<Language>? = null
    @JvmField val phrases: List<String>? = null
    @JvmField var interimResults: Boolean? = null
    /** Turns recognizer logging on or off. */
    @JvmField var logEnabled: Boolean? = null
    @JvmField var logSessionName: String? = null
    @JvmField var logSessionTime: Int? = null
    /** Where the logs are uploaded to, if anywhere. */
    @JvmField var logToCloud: CloudLoggerCredentials? = null
    @JvmField var notifyInterface: Boolean = false

    class Builder : Event.Builder<ActionConfigRecognizer>(ActionConfigRecognizer())
}
