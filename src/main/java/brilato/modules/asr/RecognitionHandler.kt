/*
 * Streams audio from a BlockingByteQueue to a Google Cloud Speech bidirectional streaming call on
 * its own thread, and decides locally when that stream ends. start() closes any earlier stream,
 * resets the queue, builds a fresh ResponseObserver and request observer, then starts the thread.
 * The thread's run() sends one config request, then sends 3200-byte chunks. Before each chunk,
 * processNextSample compares the observer's speech state with the silence, no-speech and
 * max-speech limits, and records which result type stopped the stream. abort() and
 * awaitCompletion() let callers stop reading and block until both the thread and the observer have
 * finished.
 */
package brilato.modules.asr

import com.google.api.gax.rpc.ApiStreamObserver
import com.google.api.gax.rpc.BidiStreamingCallable
import com.google.cloud.speech.v1p1beta1.RecognitionConfig
import com.google.cloud.speech.v1p1beta1.RecognitionMetadata
import com.google.cloud.speech.v1p1beta1.SpeechContext
import com.google.cloud.speech.v1p1beta1.StreamingRecognitionConfig
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeRequest
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeResponse
import com.google.protobuf.ByteString
import brilato.asr.RecognitionType
import brilato.audio.AudioDefaults
import brilato.util.BlockingByteQueue
import brilato.util.CommonUtils
import brilato.util.Language
import javax.sound.sampled.AudioFormat
import kotlin.math.min

class RecognitionHandler(private val speechQueue: BlockingByteQueue,
                         private val recognizerLogger: RecognizerLogger): Runnable {

    companion object {
        private val logger = CommonUtils.getLogger(RecognitionHandler::class.java)
        private val interactionType = RecognitionMetadata.InteractionType.INTERACTION_TYPE_UNSPECIFIED
        private val microphoneDistance = RecognitionMetadata.MicrophoneDistance.MICROPHONE_DISTANCE_UNSPECIFIED
        private const val BYTES_PER_SAMPLE = 2
    }

    /**
     * The no-speech limit is measured in audio milliseconds derived from processedSamples, while
     * maxSpeechTimeout is measured in wall-clock milliseconds since the observer's
     * startSpeechTime.
     */
    var noSpeechTimeout = 5000
    /**
     * When true, run() skips the read loop entirely, so only the config request is sent.
     */
    var emptyFrames = false
    var maxSpeechTimeout = 15000
    var endSilTimeout = 1000
    var maxAlternatives = 1
    /**
     * The first entry is the primary language code; with more than one entry, every code is also
     * sent as an alternative.
     */
    var lang: List<Language> = ArrayList(listOf(Language.ENGLISH_US))
    var phrases = mutableListOf<String>()

    /**
     * A one-minute cap on audio time, applied both while waiting for speech and during speech.
     */
    private val maxStreamingTimeout = 1 * 60 * 1000
    // Milliseconds per second
    private val mill = 1000

    /**
     * Each 2 bytes count as one sample, summed over all channels.
     */
    private var processedSamples = 0L
    private var currentFormat: AudioFormat = AudioDefaults.DEFAULT_AUDIO_FORMAT
    /**
     * This placeholder thread is never started, so isAlive is false on the first start() call and
     * no earlier stream is closed.
     */
    private var recognitionThread: Thread = Thread(this)
    private lateinit var responseObserver: ResponseObserver
    /**
     * Reports true before any stream exists, so awaitCompletion() does not wait forever when
     * nothing was started.
     */
    val completed: Boolean get() = if (::responseObserver.isInitialized) responseObserver.completed else true
    private lateinit var requestObserver: ApiStreamObserver<StreamingRecognizeRequest>

    /**
     * For example, at 16000 Hz mono one 3200-byte chunk adds 1600 samples, which is 0.1 s.
     */
    private val processedSeconds: Double
        get() {
            val sampleRate = currentFormat.sampleRate.toDouble()
            val numChannels = currentFormat.channels
            return processedSamples / (sampleRate * numChannels)
        }

    fun start(format: AudioFormat, callback: EndpointerCallback, callable: BidiStreamingCallable<StreamingRecognizeRequest, StreamingRecognizeResponse>) {
        processedSamples = 0
        currentFormat = format

        // This closes the previous request stream and ends its thread before the observers are
        // replaced below, so that thread reads no audio meant for the new stream.
        if (recognitionThread.isAlive) {
            logger.debug("Calling completed on thread that is alive")
            requestObserver.onCompleted()
            speechQueue.endWrite()
            recognitionThread.join()
        }
        // The queue is reset only after the old thread has been joined, so that thread cannot read
        // data from the new stream.
        speechQueue.reset()

        // The lambda gives the observer the live audio position instead of a snapshot taken now.
        responseObserver = ResponseObserver(callback, recognizerLogger, maxAlternatives) { processedSeconds }

        recognitionThread = Thread(this)
        recognitionThread.name = "RecognitionThread"
        // Assigned before the thread starts, so run() always sees the observer for this stream.
        requestObserver = callable.bidiStreamingCall(responseObserver)

        recognitionThread.start()
    }

    override fun run() {
        try {
            recognizerLogger.logEvent("OPENING_STREAMING")

            val initialRequest = createInitialRequest()
            requestObserver.onNext(initialRequest)

            recognizerLogger.logEvent("STARTING_STREAMING")

            val buf = ByteArray(3200)
            // A short read ends the loop, as happens once writing has ended and the queue is
            // drained.
            while (!emptyFrames && speechQueue.read(buf, 0, buf.size) == buf.size) {
                if (processNextSample(buf).not()) {
                    break
                }
            }

            responseObserver.onCompleted()
            // The request side is closed with an error signal rather than onCompleted.
            requestObserver.onError(Throwable("Terminating"))

            recognizerLogger.logEvent("DONE_STREAMING\t$processedSamples samples")

        } catch (e: Exception) {
            logger.error("Error streaming audio: ${e.message}", e)
            requestObserver.onError(e)
            recognizerLogger.logEvent("ERROR\tStreaming: ${e.message}")
        }

        // Runs after both normal and failed streaming.
        speechQueue.reset()
    }

    private fun processNextSample(buf: ByteArray): Boolean {
        processedSamples += buf.size / BYTES_PER_SAMPLE

        // This check runs first, so FINAL takes precedence over SILENCE and MAXSPEECH when more
        // than one applies.
        if (responseObserver.endSilOffset > endSilTimeout) {
            responseObserver.finalResultType = RecognitionType.FINAL
            return false
        }

        // With the defaults, the limit is min(5000, 60000) = 5000; at 16 kHz mono the 51st chunk
        // brings the audio time to 5100 ms, which ends the stream as SILENCE.
        if (responseObserver.notInSpeech && (processedSeconds * mill) > min(noSpeechTimeout, maxStreamingTimeout)) {
            responseObserver.finalResultType = RecognitionType.SILENCE
            return false
        }

        if (responseObserver.inSpeech) {
            val currTime: Long = System.currentTimeMillis()
            if (currTime - responseObserver.startSpeechTime > maxSpeechTimeout || (processedSeconds * mill) > maxStreamingTimeout) {
                responseObserver.finalResultType = RecognitionType.MAXSPEECH
                return false
            }
        }

        val request = StreamingRecognizeRequest.newBuilder()
                .setAudioContent(ByteString.copyFrom(buf, 0, buf.size))
                .build()

        // Once the observer reports completion, audio stops being sent, but the loop keeps reading
        // and checking limits.
        if (!completed) {
            requestObserver.onNext(request)
        }

        return true
    }

    private fun createInitialRequest(): StreamingRecognizeRequest {
        // LINEAR16 matches BYTES_PER_SAMPLE of 2; the sample rate comes from the format's frame
        // rate.
        val configBuilder = RecognitionConfig.newBuilder()
                .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                .setAudioChannelCount(currentFormat.channels)
                .setSampleRateHertz(currentFormat.frameRate.toInt())
                .setLanguageCode(lang[0].code)
                .setEnableWordTimeOffsets(true)
                .setMetadata(RecognitionMetadata.newBuilder()
                        .setInteractionType(interactionType)
                        .setMicrophoneDistance(microphoneDistance)
                        .build())
                .setMaxAlternatives(maxAlternatives)


        if (lang.count() > 1) {
            configBuilder.addAllAlternativeLanguageCodes(lang.map { it.code })
        }

        if (phrases.isNotEmpty()) {
            val contextBuilder = SpeechContext.newBuilder()
            contextBuilder.addAllPhrases(phrases)
            configBuilder.addSpeechContexts(contextBuilder)
        }

        val config = configBuilder.build()

        // Single-utterance mode is off, so the server does not end the stream on its own; stopping
        // is decided by processNextSample.
        val streamingConfig = StreamingRecognitionConfig.newBuilder()
                .setConfig(config)
                .setInterimResults(true)
                .setSingleUtterance(false)
                .build()

        return StreamingRecognizeRequest.newBuilder()
                .setStreamingConfig(streamingConfig)
                .build()
    }

    @Throws(InterruptedException::class)
    fun abort() {
        if (::responseObserver.isInitialized) {
            // Set before the queue is closed, so the result type is already ABORTED when the read
            // loop ends.
            responseObserver.finalResultType = RecognitionType.ABORTED
        }

        speechQueue.endWrite()

        logger.debug("Aborting, waiting for listening completion....")

        awaitCompletion()
    }

    @Throws(InterruptedException::class)
    fun awaitCompletion() {
        if (recognitionThread.isAlive)
            recognitionThread.join()

        // After the join, the observer's completed flag is polled every 10 ms, because joining the
        // thread does not by itself wait for it.
        while (!completed) {
            Thread.sleep(10)
        }

        logger.debug("Finished waiting for completion")
    }
}
