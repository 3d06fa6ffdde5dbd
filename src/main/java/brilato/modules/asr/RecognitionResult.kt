/*
 * Turns a streaming speech-recognition outcome into a hypothesis that carries a recognition type
 * plus derived data. The constructor's default text joins the top transcripts of the given
 * results. The init block then fills in the n-best list, the language taken from the first result,
 * and an audio file name. The predicates below each compare the stored type against one constant.
 */
package brilato.modules.asr

import com.google.cloud.speech.v1p1beta1.StreamingRecognitionResult

import brilato.asr.RecognitionType
import brilato.records.RecHyp
import brilato.util.Language

import java.text.SimpleDateFormat
import kotlin.math.min

/**
 * The text parameter defaults from results, so passing only results yields their joined transcript
 * as the hypothesis text.
 */
class RecognitionResult @JvmOverloads constructor(val type: RecognitionType = RecognitionType.FINAL,
                          results: List<StreamingRecognitionResult> = emptyList(),
                          audiolength: Int? = -1, val maxAlternatives: Int = 1, length: Int = -1, text: String = resultsAsString(
    results
)
) : RecHyp(text){

    /**
     * True when the text equals NOMATCH.
     */
    fun isNomatch(): Boolean {
        return text == NOMATCH
    }

    fun isFinal(): Boolean {
        return type === RecognitionType.FINAL
    }

    val isPartial: Boolean
        get() = type === RecognitionType.INTERIM

    fun isMaxSpeech(): Boolean {
        return type === RecognitionType.MAXSPEECH
    }

    val isFailed: Boolean
        get() = type === RecognitionType.FAILED

    fun isInterrupted(): Boolean {
        return type === RecognitionType.INTERRUPTED
    }

    fun isSilent(): Boolean {
        return type === RecognitionType.SILENCE
    }

    fun isNotSilent(): Boolean {
        return type !== RecognitionType.SILENCE
    }

    fun isAborted(): Boolean {
        return type === RecognitionType.ABORTED
    }

    fun isInterim(): Boolean {
        return type === RecognitionType.INTERIM
    }

    fun isNotInterim(): Boolean {
        return type !== RecognitionType.INTERIM
    }

    override fun toString(): String {
        return "$type;$text"
    }

    companion object {
        const val NOMATCH = "NO_MATCH"

        /**
         * Concatenates the first alternative of each result in list order, so a result list of
         * "hello " and " world" gives "hello world".
         */
        fun resultsAsString(
            results: List<StreamingRecognitionResult>,
            givenConfidence: Float = 1f
        ): String {
            var conf = givenConfidence
            val text = StringBuilder()
            for (partialResult in results) {

                // The space goes only between pieces, so an empty first transcript leaves no
                // leading space.
                if (text.isNotEmpty()) {
                    text.append(' ')
                }
                // The trim removes spaces and control characters from both ends of each
                // transcript.
                text.append(partialResult.getAlternatives(0).transcript.trim { it <= ' ' })
                conf = min(conf, partialResult.getAlternatives(0).confidence)
            }
            return text.toString()
        }

    }

    /**
     * The list of n-best RecHyp objects, built from the results in the constructor
     *
     * @see RecHyp
     */
    var nbest: List<RecHyp>
    /**
     * The language of the recognition, taken from the first result
     *
     * @see brilato.util.Language
     */
    var language: Language? = null
    /**
     * The file name for the recorded audio of the recognition, empty for
     * interim results.
     */
    var audioFile: String
    /**
     * The length of the recorded audio, -1 by default.
     */
    var audiolength: Int? = -1
    /**
     * The length of this recognition, -1 by default.
     */
    var length = -1

    /**
     * This block runs after the field initializers above it, so it replaces their defaults with
     * the constructor values.
     */
    init {
        this.audiolength = audiolength
        this.length = length
        nbest = calculateRecHyps(results)
        language =
            if (results.isEmpty()) null else Language(results[0].languageCode)
        // Interim results get an empty name. All others get the local clock time as
        // hours.minutes.seconds.millis followed by ".wav".
        audioFile =
            if (isInterim()) "" else SimpleDateFormat("HH.mm.ss.SSS").format(System.currentTimeMillis()) + ".wav"
    }

    fun calculateRecHyps(results: List<StreamingRecognitionResult>): List<RecHyp> {
        val hypList: MutableList<RecHyp> = ArrayList()
        // The n-best list is built only for final results that allow more than one alternative,
        // and only from the first result's alternatives. In every other case it stays empty.
        if (maxAlternatives > 1 && isFinal()) {
            val result = results[0]
            for (i in 0 until result.alternativesCount) {
                val hyp = RecHyp()
                hyp.text = result.getAlternatives(i)
                    .transcript
                hyp.conf = result.getAlternatives(i).confidence
                hypList.add(hyp)
            }
        }
        return hypList
    }
}
