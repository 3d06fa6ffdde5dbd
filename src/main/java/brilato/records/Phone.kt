package brilato.records

/**
 * One phone of a transcription, with its start and end in seconds from the start of the audio.
 * Only the first phone of a word carries the word.
 */
class Phone(
    @JvmField var name: String = "",
    @JvmField var word: String? = null,
    @JvmField var start: Float? = null,
    @JvmField var end: Float? = null
) : Record() {

    /** True for a phone that carries the stress of its phrase. */
    @JvmField
    var prominent: Boolean = false
}
