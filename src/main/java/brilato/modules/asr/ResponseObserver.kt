/*
 * Collects streaming speech-recognition responses into RecognitionResult objects and passes them
 * to an EndpointerCallback. Final results build up across responses, while interim results are
 * replaced with each response. onNext marks the start of speech on the first response, tracks when
 * the latest word occurred, and reports an interim result. onError and onCompleted report a
 * closing result (FAILED, or the current finalResultType) and set completed. After that, every
 * later call is ignored. Any non-interim result also saves the audio file and, unless it is
 * silent, signals the end of speech.
 */
package brilato.modules.asr

import com.google.api.gax.rpc.ApiStreamObserver
import com.google.cloud.speech.v1p1beta1.StreamingRecognitionResult
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeResponse

import brilato.asr.RecognitionType
import brilato.util.CommonUtils

class ResponseObserver(
    val callback: EndpointerCallback, val recognizerLogger: RecognizerLogger,
    val maxAlternatives: Int, val getProcessedSeconds: () -> Double) : ApiStreamObserver<StreamingRecognizeResponse> {
    var finalResultType: RecognitionType = RecognitionType.FINAL
    val finalResults =  ArrayList<StreamingRecognitionResult>()
    val interimResults = ArrayList<StreamingRecognitionResult>()

    var inSpeech = false
    var startSpeechTime = -1L
    private lateinit var lastResult : RecognitionResult
    private var lastWordTime = -1
    private val mill = 1000

    /**
     * Milliseconds of processed audio since the last word, or Integer.MIN_VALUE before any word
     * time is known. For example, 3.2 s processed with the last word at 2500 ms gives 700.
     */
    val endSilOffset: Int
        get() {
            if (lastWordTime == -1) return Integer.MIN_VALUE
            return (getProcessedSeconds() * mill - lastWordTime).toInt()
        }
    var completed = false
        set(value) {
            logger.debug("Listening completed.")
            field = value
        }
    val notInSpeech
        get() = ! inSpeech
    override fun onNext(response: StreamingRecognizeResponse) {
        if (completed) {
            logger.debug("ResponseObserver-finished, ignoring completion call")
            return
        }
        try {
            // Only the first response starts speech. startSpeechTime is wall-clock time, used
            // later for the result length.
            if (! inSpeech) {
                startSpeechTime = System.currentTimeMillis()
                inSpeech = true
                callback.startOfSpeech(getProcessedSeconds().toFloat())
            }
            // Interim results hold only the current response, while final results accumulate over
            // the whole stream.
            interimResults.clear()
            for (result in response.resultsList) {
                if (result.isFinal) {
                    addFinalResult(result)
                }
                else {
                    interimResults.add(result)
                    // For an interim result, the last word time is the current processed-audio
                    // position in milliseconds.
                    lastWordTime = (getProcessedSeconds() * mill).toInt()
                }
            }
            lastResult = generateResult(RecognitionType.INTERIM)
        } catch (e: Exception) {
            logger.error(threadIssueTag, e)
        }
    }

    override fun onError(error: Throwable) {
        if (completed) {
            return
        }
        try {
            logger.error("Google recognizer return Error: " + error.message)
            recognizerLogger.logEvent("ERROR\t" + error.message)
            finalResultType = RecognitionType.FAILED
            lastResult = generateResult(finalResultType)
            logger.debug("Listen set to Completed")
            completed = true
        } catch (e: Exception) {
            logger.error(threadIssueTag, e)
        }
    }

    override fun onCompleted() {
        if (completed) {
            logger.debug("ResponseObserver-finished, ignoring completion call")
            return
        }
        try {
            // Set before the result is built, so anything triggered from generateResult already
            // sees the observer as completed.
            completed = true
            lastResult = generateResult(finalResultType)
        } catch (e: Exception) {
            logger.error(threadIssueTag, e)
        }
    }

    private fun addFinalResult(result: StreamingRecognitionResult) {
        finalResults.add(result)
        if (result.alternativesCount > 0 && result.getAlternatives(0).wordsCount > 0) {
            val time = result.getAlternatives(0).getWords(result.getAlternatives(0).wordsCount - 1).endTime
            // Converts the word's end time to milliseconds as seconds·1000 + nanos/1,000,000. For
            // example, 2 s and 350,000,000 ns gives 2350.
            lastWordTime = (time.seconds * mill + time.nanos / (mill * mill)).toInt()
        }
    }

    private fun generateResult(type: RecognitionType): RecognitionResult {
        // Final results come first, followed by the current interim ones.
        val allResults = ArrayList(finalResults)
        allResults.addAll(interimResults)
        // Wall-clock milliseconds since the first response, or -1 if no response arrived.
        val length = if (startSpeechTime != -1L) (System.currentTimeMillis() - startSpeechTime).toInt() else -1
        val recResult = RecognitionResult(type, allResults, (getProcessedSeconds() * mill).toInt(), maxAlternatives, length)
        if (recResult.isNotInterim()) {
            recognizerLogger.saveAudioFile(recResult.audioFile)
            if (recResult.isNotSilent()) {
                callback.endOfSpeech(getProcessedSeconds().toFloat())
            }
        }
        recognizerLogger.logEvent("RESULT "+recResult)
        // An interim result with unchanged text is not reported again
        if (! recResult.isNotInterim() && ::lastResult.isInitialized && recResult.text == lastResult.text) {
            return recResult
        }
        callback.recognitionResult(recResult)
        return recResult
    }


    companion object {
        private val logger = CommonUtils.getLogger(ResponseObserver::class.java)
        private const val threadIssueTag = "ResponseObserver issue"
    }
}
