/*
 * Bundles the recognizer state into one event: the language, the phrase list, the active
 * recognizer's name, an interim-results flag and the cloud credentials, each set by a Builder
 * setter of the same name that returns the builder.
 */
package brilato.event.responses

import brilato.event.Event
import brilato.util.Language

/**
 * The recognizer settings: the recognizer in use, its primary language and phrases, and the
 * credentials of the cloud recognizers.
 */
class ResponseRecognizer : Event() {
    @JvmField var language: Language? = null
    /**
     * The lists default to empty rather than null, so readers can iterate over them without a null
     * check.
     */
    @JvmField var phrases: List<String> = emptyList()
    @JvmField var activeRecognizer: String? = null
    /**
     * Stays false when the builder leaves it unset.
     */
    @JvmField var interimResults: Boolean = false
    @JvmField var azureKey: String? = null
    @JvmField var azureRegion: String? = null
    /** The Google service account's JSON key, as text. */
    @JvmField var googleCredentials: String? = null
    /**
     * Distinct from azureRegion, which holds one nullable string; this field holds a list of
     * region names that defaults to empty.
     */
    @JvmField var azureAcceptedRegions: List<String> = emptyList()

    class Builder : Event.Builder<ResponseRecognizer>(ResponseRecognizer()) {
        fun language(language: Language?) = apply { event.language = language }
        fun phrases(phrases: List<String>) = apply { event.phrases = phrases }
        fun activeRecognizer(activeRecognizer: String?) = apply { event.activeRecognizer = activeRecognizer }
        fun interimResults(interimResults: Boolean) = apply { event.interimResults = interimResults }
        fun azureKey(azureKey: String?) = apply { event.azureKey = azureKey }
        fun azureRegion(azureRegion: String?) = apply { event.azureRegion = azureRegion }
        fun googleCredentials(googleCredentials: String?) = apply { event.googleCredentials = googleCredentials }
        fun azureAcceptedRegions(azureAcceptedRegions: List<String>) = apply { event.azureAcceptedRegions = azureAcceptedRegions }
    }
}
