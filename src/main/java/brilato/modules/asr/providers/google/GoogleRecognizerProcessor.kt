/*
 * Wraps a Google Cloud Speech streaming client as a recognizer. updateConfig reads service-account
 * credentials from a file, builds a SpeechClient and its bidirectional streaming callable, and
 * sends one request when the speech host is reachable. Audio comes in through speechSamples, which
 * logs it and writes it into a BlockingByteQueue shared with a RecognitionHandler that runs each
 * recognition. initRecognition starts the handler only when the previous run has completed and a
 * callable exists, so updateConfig must have built a client first. Timeouts, languages, phrases
 * and alternative counts are handed straight to the handler.
 */
package brilato.modules.asr.providers.google

import com.google.api.gax.core.FixedCredentialsProvider
import com.google.api.gax.rpc.ApiStreamObserver
import com.google.api.gax.rpc.BidiStreamingCallable
import com.google.auth.oauth2.GoogleCredentials
import com.google.cloud.speech.v1p1beta1.RecognitionConfig
import com.google.cloud.speech.v1p1beta1.SpeechClient
import com.google.cloud.speech.v1p1beta1.SpeechSettings
import com.google.cloud.speech.v1p1beta1.StreamingRecognitionConfig
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeRequest
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeResponse

import brilato.flow.kotlin.util.CloudLoggerCredentials
import brilato.modules.asr.EndpointerCallback
import brilato.modules.asr.RecognitionHandler
import brilato.modules.asr.RecognizerLogger
import brilato.networking.Network
import brilato.util.BlockingByteQueue
import brilato.util.CommonUtils
import brilato.util.Language

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets

import javax.sound.sampled.AudioFormat

import org.apache.commons.io.IOUtils

class GoogleRecognizerProcessor(private val credentialsFile: File) {

    companion object {
        private val logger = CommonUtils.getLogger(GoogleRecognizerProcessor::class.java)
        /**
         * Used only as the target of the reachability check in updateConfig.
         */
        val URL_TO_GOOGLE = URL("http://speech.googleapis.com")
    }

    /**
     * Both stay null until updateConfig builds a client, and both are cleared together when it
     * rebuilds.
     */
    private var speechClient: SpeechClient? = null
    private var callable: BidiStreamingCallable<StreamingRecognizeRequest, StreamingRecognizeResponse>? = null

    private val speechQueue = BlockingByteQueue()

    var isReady: Boolean = false
        private set

    private val recognizerLogger = RecognizerLogger()

    private val recognitionHandler: RecognitionHandler

    val hasEmptyFrames: Boolean
        get() = recognitionHandler.emptyFrames


    /**
     * Re-reads the whole file on every access and falls back to an empty string if reading fails.
     */
    val credentials: String
        get() {
            try {
                return FileInputStream(credentialsFile).use { IOUtils.toString(it, StandardCharsets.UTF_8) }
            } catch (e: IOException) {
                logger.warn("Failed to load google credentials from file", e)
                return ""
            }

        }

    var interimResults: Boolean = false

    /**
     * Checks whether the engine has completed and is ready to
     * process a new utterance
     *
     * @return True if completed
     */
    val isCompleted: Boolean
        get() = recognitionHandler.completed

    val name = "Google"

    /**
     * Opens a stream, sends a single request carrying a default RecognitionConfig and no audio,
     * then completes it. The observer discards any responses, errors and completion.
     */
    private fun dummyRequest() {

        val serverResponseObserver = object : ApiStreamObserver<StreamingRecognizeResponse> {
            override fun onNext(response: StreamingRecognizeResponse) {

            }

            override fun onError(t: Throwable) {

            }

            override fun onCompleted() {

            }
        }

        // Only called from updateConfig after callable has just been assigned, so the non-null
        // assertion holds there.
        val requestObserver = callable!!.bidiStreamingCall(serverResponseObserver)

        val recConf = RecognitionConfig.newBuilder()
                .build()

        val streamingRecognitionConfig = StreamingRecognitionConfig.newBuilder()
                .setConfig(recConf)
                .build()


        val apiRequestBuilder = StreamingRecognizeRequest.newBuilder()
                .setStreamingConfig(streamingRecognitionConfig)

        requestObserver.onNext(apiRequestBuilder.build())

        requestObserver.onCompleted()
    }

    /**
     * Property initializers and init blocks run in textual order. updateConfig therefore runs
     * before recognitionHandler is assigned, but it only touches speechClient, callable, isReady
     * and recognizerLogger, which are set up by earlier declarations.
     */
    init {
        this.updateConfig()
        this.recognitionHandler=RecognitionHandler(this.speechQueue, this.recognizerLogger)
    }

    fun saveCredentials(credentials: String) {
        try {
            FileOutputStream(credentialsFile).use { IOUtils.write(credentials, it, "UTF-8") }
            updateConfig()
        } catch (e: IOException) {
            logger.error("Could not write {}", credentialsFile.absolutePath, e)
        }

    }

    /**
     * Recreates the Google speech client from the credentials file and,
     * if Google can be reached, marks the recognizer as ready.
     */
    fun updateConfig() {

        // Cleared first so that every early return below leaves the recognizer marked not ready.
        isReady=false

        // A close failure is only logged, and the old client and its callable are dropped either
        // way.
        if (speechClient != null) {
            try {
                this.speechClient?.close()
            } catch (e: Exception) {
                recognizerLogger.logEvent("ERROR\tCould not close Google speech client: ${e.message}")
                logger.error("Could not close Google speech client", e)
            }

            this.speechClient = null
            this.callable = null
        }

        // With no credentials the client and callable stay null, so initRecognition will refuse to
        // start.
        val credentials = createGoogleCredentials(credentialsFile) ?: return


            try {
                this.speechClient = SpeechClient.create(SpeechSettings.newBuilder()
                        .setCredentialsProvider(FixedCredentialsProvider.create(credentials)).build())
            } catch (e: IOException) {
                recognizerLogger.logEvent("ERROR\tCould not initialize the Google recognizer: ${e.message}")
                logger.error("Could not initialize the Google recognizer", e)
               return
            }
            // The callable is kept even if the reachability check below fails, so initRecognition
            // can still start a run while isReady is false.
            this.callable = this.speechClient!!.streamingRecognizeCallable()

            if(Network.checkInternetAccessTo(URL_TO_GOOGLE)) {
                logger.debug("Was able to access speech.googleapis.com")
                this.dummyRequest()
                isReady=true
            }else{
                logger.warn("No connection to speech.googleapis.com, unable to start Google Recognizer")
            }
    }

    /**
     * A missing file is created empty rather than reported. Any exception from parsing the file is
     * logged, and the method then returns null.
     */
    private fun createGoogleCredentials(file: File): GoogleCredentials? {

            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        logger.warn("There is no google credentials file, and we were unable to create one at: ${file.absolutePath}")
                        return null
                    }
                } catch (e: IOException) {
                    logger.error(e)
                    return null
                }
            }

            try {
                return FileInputStream(file).use { GoogleCredentials.fromStream(it) }
            } catch (e: Exception) {
                recognizerLogger.logEvent("ERROR\tUnable to start the Google recognizer, as no credentials could be found at ${file.absolutePath}")
                logger.warn("Unable to start the Google recognizer, as no credentials could be found at ${file.absolutePath}")
            }

            return null
    }


    fun setEmptyFrames(empty: Boolean) {
        recognitionHandler.emptyFrames = empty
    }

    fun setNoSpeechTimeout(msec: Int) {
        recognitionHandler.noSpeechTimeout = msec
    }

    fun setEndSilTimeout(msec: Int) {
        recognitionHandler.endSilTimeout = msec
    }

    fun setMaxSpeechTimeout(msec: Int) {
        recognitionHandler.maxSpeechTimeout = msec
    }

    fun initRecognition(format: AudioFormat, callback: EndpointerCallback) {

        // A local copy lets the null check smart-cast and keeps the value fixed even if
        // updateConfig clears the property meanwhile.
        val callable = callable

        // A call is ignored, not queued, while a run is in progress or when no client has been
        // built.
        if (!recognitionHandler.completed) {
            logger.warn("Tried to start a listen before previous listen was over. Ignoring Call.")

        } else if (callable == null) {
            logger.warn("Tried to start a listen before callable was set. Credentials not set up correctly.")

        } else {
            recognitionHandler.start(format, callback, callable)
            // Each started recognition gets its own audio log file.
            recognizerLogger.newAudioFile()
        }
    }

    fun abortRecognition() {
        try {
            recognitionHandler.abort()
        } catch (e: InterruptedException) {
            logger.debug("Recognition abortion interrupted")
            // Restores the interrupt flag, which catching InterruptedException clears, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt()
        }

        logger.debug("Finished aborting recognition")
    }

    @Throws(InterruptedException::class)
    fun awaitCompletion() {
        recognitionHandler.awaitCompletion()
    }

    fun startLogging(logSessionName: String, logMaxTime: Int, logToCloud: CloudLoggerCredentials) {
        recognizerLogger.startLogging(logSessionName, logMaxTime, logToCloud)
    }

    fun stopLogging() {
        recognizerLogger.stopLogging()
    }

    /**
     * Samples are logged before they are queued, so the log holds exactly what the handler will
     * read.
     */
    fun speechSamples(samples: ByteArray, pos: Int, len: Int) {
        recognizerLogger.logAudio(samples, pos, len)
        // This flag follows the whole array's size, not len. For example, a zero-length array
        // marks empty frames, while a 320-byte array passed with len 0 does not.
        recognitionHandler.emptyFrames = samples.size == 0
        speechQueue.write(samples, pos, len)
    }

    fun setLanguages(language: List<Language>) {
        // The list is copied, so later changes to the caller's list do not reach the handler.
        // Phrases below are passed without a copy.
        recognitionHandler.lang = ArrayList(language)
    }

    fun setNbestLength(length: Int) {
        recognitionHandler.maxAlternatives = length
    }

    fun setPhrases(phrases: MutableList<String>) {
        recognitionHandler.phrases = phrases
    }

    /**
     * Calls update config, which will check for internet connection.
     */
    fun refresh(): Boolean{
        // Rebuilds the client from the credentials file on every call. The result is false
        // whenever credentials, client creation or the reachability check fail.
        updateConfig()
        return  isReady
    }
}
