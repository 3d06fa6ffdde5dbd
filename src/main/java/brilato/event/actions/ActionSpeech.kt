package brilato.event.actions

import brilato.event.Event

/**
 * Says a text with the current voice, or plays an audio file (a URL) with the text as what it
 * says. Open, so that a speech can be made from a builder's filling (see the constructor).
 */
open class ActionSpeech() : Event() {
    /** URL of an audio file to play instead of synthesizing. */
    @JvmField var audio: String? = null
    /** What the audio file says, for its cached transcription. */
    @JvmField var speech: String? = null
    @JvmField var text: String = ""
    /** Shown instead of the text, if given. */
    @JvmField var displayText: String? = null
    /** Sends a MonitorSpeechWord for every word spoken. */
    @JvmField var monitorWords: Boolean = false
    /** Dropped when a speech is already playing. */
    @JvmField var ifSilent: Boolean = false
    /** Stops the speech playing before this one is queued. */
    @JvmField var abort: Boolean = false

    /**
     * A speech with the fields filled in the builder; the builder's own event is built by the
     * no-arg constructor, so this never makes a builder itself.
     */
    constructor(builder: Builder) : this() {
        val filled = builder.event
        event_sessionId = filled.event_sessionId
        audio = filled.audio
        speech = filled.speech
        text = filled.text
        displayText = filled.displayText
        monitorWords = filled.monitorWords
        ifSilent = filled.ifSilent
        abort = filled.abort
    }

    class Builder : Event.Builder<ActionSpeech>(ActionSpeech()) {
        fun audio(audio: String?) = apply { event.audio = audio }
        fun text(text: String) = apply { event.text = text }
    }
}
