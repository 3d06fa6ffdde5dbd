package brilato.modules.tts

import brilato.event.responses.ResponseVoice
import brilato.util.Gender
import brilato.util.Language
import brilato.util.SynthesizerUtils

import java.io.File

/**
 * A voice of a synthesizer. Its engine is made by the synthesizer the first time it is asked for,
 * and then kept.
 */
open class SynthesizerVoice(val synthesizer: Synthesizer,
                            val name: String,
                            val gender: Gender,
                            val language: Language,
                            val supportsTranscription: Boolean) {

    /**
     * The name together with its synthesizer's, e.g. "Joanna-AmazonPolly", since two synthesizers
     * may have voices of the same name.
     */
    val uniqueName: String
        get() = "$name-${synthesizer.name.replace(" ", "")}"

    /**
     * A failure to make the engine is thrown to the caller; the next access tries again.
     */
    val engine: SynthesizerEngine? by lazy { synthesizer.getEngine(this) }

    /**
     * The voice's folder in the speech cache, created when asked for.
     */
    val cachePath: File
        get() = File(SynthesizerUtils.cacheDir, uniqueName).apply { mkdirs() }

    /**
     * The voice as listed to clients.
     */
    fun asResponseVoice(): ResponseVoice.Voice {
        val voice = ResponseVoice.Voice()
        voice.name = name
        voice.uniqueName = uniqueName
        voice.gender = gender
        voice.language = language
        return voice
    }

    override fun toString(): String = uniqueName
}
