/*
 * Runs one single-shot Azure speech recognition and relays its events to a
 * SenderForListeningEvents handler. The init block subscribes handlers to the recognizer's
 * session, speech and result events. start() sets isActive, launches recognizeOnceAsync and starts
 * a coroutine that polls internet access. Interim text is appended to the text already held in
 * AzureResultsContainer. The recognized event reports a final or max-speech result and then
 * deactivates. isActive is shared by the recognizer callbacks and the polling coroutine, and most
 * handlers return early when it is false, so events after close() or a final result are dropped.
 */
package brilato.modules.asr.providers.azure

import com.microsoft.cognitiveservices.speech.CancellationErrorCode
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.RecognitionEventArgs
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer

import brilato.asr.RecognitionType
import brilato.modules.asr.SenderForListeningEvents
import brilato.networking.Network
import brilato.util.CommonUtils

import java.math.BigInteger
import java.net.URL
import java.util.Calendar
import java.util.concurrent.Future

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.apache.logging.log4j.Logger
import org.json.JSONObject

/**
 * maxTime is in milliseconds and limits how long speech may run before input is cut off.
 */
class AzureCloudRecognitionCaller(
    val processHandler: SenderForListeningEvents,
    val recognizer: SpeechRecognizer,
    val audioLine: SafePushAudioInputStream,
    val maxTime: Long = 15_000
) {
    companion object {
        val logger: Logger = CommonUtils.getLogger(AzureCloudRecognitionCaller::class.java)
        const val NETWORK_CHECK_INTERVAL = 100L
        const val NETWORK_CHECK_TIMEOUT = 2500
        val URL_TO_AZURE = URL("http://azure.microsoft.com")
    }

    /**
     * Azure offsets and durations are in 100-nanosecond ticks, so dividing by 10000 gives
     * milliseconds; 25,000,000 ticks becomes 2500 ms.
     */
    val azureResolutionToMS = BigInteger("10000")
    /**
     * Zero means no speech start has been seen yet, and isMaxSpeechReached then counts from
     * sessionStartTime instead.
     */
    var startTime = 0L
    val resultsContainer = AzureResultsContainer()
    var sessionStartTime = 0L
    /**
     * Kept so close() can cancel a recognition that is still pending.
     */
    var recognitionJob: Future<SpeechRecognitionResult>? = null

    var isActive = false
        private set

    init {
        // Recorded even while inactive, because it is the fallback origin for the max-speech
        // timer.
        recognizer.sessionStarted.addEventListener { _, _ ->
            sessionStartTime = Calendar.getInstance().timeInMillis
        }
        recognizer.speechStartDetected.addEventListener(this::onSpeechStartDetected)
        recognizer.recognizing.addEventListener(this::onRecognizing)
        recognizer.speechEndDetected.addEventListener(this::onSpeechEndDetected)
        recognizer.recognized.addEventListener(this::onRecognized)
        recognizer.canceled.addEventListener(this::onCancelled)
        recognizer.sessionStopped.addEventListener(this::onSessionStopped)
    }


    fun onSpeechStartDetected(any: Any, event: RecognitionEventArgs) {
        if (!isActive)
            return
        // Only the first speech start sets the origin, so later starts do not extend the time
        // limit.
        if (startTime == 0L)
            startTime = Calendar.getInstance().timeInMillis
        processHandler.startOfSpeech()
    }

    fun onRecognizing(any: Any, event: SpeechRecognitionEventArgs) {
        if (!isActive)
            return
        val result = event.result
        val json = JSONObject(result.properties.getProperty(PropertyId.SpeechServiceResponse_JsonResult))
        resultsContainer.lastInterim = result.text
        resultsContainer.updateLanguageFromJsonObject(json)

        // Shows earlier collected text followed by the current partial hypothesis.
        val text = resultsContainer.textCollector.toString() + result.text
        processHandler.processInterimSpeech(
            text, 0f,
            getSpeechLength(result),
            getAudioLength(result),
            resultsContainer.language
        )
        // Closing the audio line ends the input. The following recognized event then finds the
        // elapsed time still at or over maxTime, so it is typed MAXSPEECH.
        if (isMaxSpeechReached()) {
            audioLine.close()
        }
    }

    fun onRecognized(any: Any, event: SpeechRecognitionEventArgs) {
        if (!isActive)
            return
        val result = event.result
        val text = result.text
        val json = JSONObject(result.properties.getProperty(PropertyId.SpeechServiceResponse_JsonResult))

        // Blank text is reported as silence, and no final result is sent.
        if (text.isBlank()) {
            processHandler.silentSpeech()
        } else
            parseRecognizedResult(json, result)
        // A single-shot recognition yields one recognized event, so the caller deactivates and
        // stops feeding audio after it.
        if (isActive) {
            isActive = false
            audioLine.close()
        }
    }

    private fun parseRecognizedResult(json: JSONObject, result: SpeechRecognitionResult) {
        if (result.text.isNotBlank()) {
            resultsContainer.update(json)
        }
        // Example: the session started at 1000, no speech start was detected, and the time is now
        // 16000. That gives 15000 >= 15000, so the type is MAXSPEECH.
        val type = if (isMaxSpeechReached()) {
            RecognitionType.MAXSPEECH
        } else {
            RecognitionType.FINAL
        }
        processHandler.finalSpeech(
            resultsContainer.textCollector.toString(), resultsContainer.confidence,
            resultsContainer.nbest, getSpeechLength(result),
            getAudioLength(result), type, resultsContainer.language
        )
    }

    /**
     * Unlike the other handlers, this one runs whether or not the caller is active.
     */
    fun onSpeechEndDetected(any: Any, event: RecognitionEventArgs) {
        processHandler.endOfSpeech()
    }

    fun onCancelled(any: Any, event: SpeechRecognitionCanceledEventArgs) {
        // NoError cancellations are not treated as failures.
        if (!isActive || event.errorCode == CancellationErrorCode.NoError)
            return
        val result = event.result
        if (result.reason == ResultReason.Canceled) {
            val errorMessage = when (event.errorCode) {
                CancellationErrorCode.AuthenticationFailure -> "ERROR: Invalid key for the region provided in Azure credentials. Check that your key is valid and matches your selected region."
                CancellationErrorCode.ConnectionFailure -> "ERROR: Could not connect to microsoft server. Check your internet connection and that your microsoft region is valid."
                CancellationErrorCode.ServiceTimeout -> "ERROR : Listening timed out by microsoft server. Check that your microphone is connected & working."
                else -> event.errorCode.toString()
            }
            processHandler.stoppedDueToError(errorMessage)
            endCall()
        }
    }

    fun onSessionStopped(maybeASpeechRecognizer: Any, event: SessionEventArgs) {
        if (isActive) {
            endCall()
        }
        // The recognizer is closed once its session stops, so it cannot be reused by a later call.
        if (maybeASpeechRecognizer is SpeechRecognizer) {
            maybeASpeechRecognizer.close()
        }
    }

    private fun endCall() {
        // The end of speech is signalled before the stream and job are torn down.
        processHandler.endOfSpeech()
        close()
    }

    private fun isMaxSpeechReached(): Boolean {
        val currentTime = Calendar.getInstance().timeInMillis
        val timeElapsed = if (startTime == 0L) { // no start of speech detected yet, count from session start
            currentTime - sessionStartTime
        } else {
            currentTime - startTime
        }
        return timeElapsed >= maxTime
    }


    fun start() {
        isActive = true
        recognitionJob = recognizer.recognizeOnceAsync()
        // The coroutine is not tied to any scope and ends only when its loop exits.
        GlobalScope.launch { stopRecognitionWhenInternetDrops() }
    }

    suspend fun stopRecognitionWhenInternetDrops() {
        delay(NETWORK_CHECK_INTERVAL) // Initial delay before the first check
        // The loop exits when the caller becomes inactive or an access check fails. One round can
        // take the 100 ms delay plus up to 2500 ms for the check.
        while (isActive && Network.checkInternetAccessTo(URL_TO_AZURE, NETWORK_CHECK_TIMEOUT)) {
            delay(NETWORK_CHECK_INTERVAL) // Wait another 0.1 sec
        }
        // Still being active here means the loop stopped on a failed check, not on normal
        // completion.
        if (isActive) {
            endCall()
            processHandler.stoppedDueToError("ERROR : No internet detected. Can't connect to $URL_TO_AZURE")
        }
    }

    fun close() {
        isActive = false
        audioLine.close()
        // Cancels the pending recognizeOnceAsync future, requesting an interrupt.
        recognitionJob?.cancel(true)
    }

    private fun getSpeechLength(result: SpeechRecognitionResult): Int {
        return (result.duration / azureResolutionToMS).toInt()
    }

    private fun getAudioLength(result: SpeechRecognitionResult): Int {
        // Audio length runs to the end of the result. For example, an offset of 5,000,000 ticks
        // plus a duration of 20,000,000 ticks gives 2500 ms.
        return ((result.offset + result.duration) / azureResolutionToMS).toInt()
    }
}
