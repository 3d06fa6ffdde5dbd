package brilato.modules.asr

import brilato.Runtime
import brilato.asr.RecognitionType
import brilato.audio.AudioDefaults
import brilato.event.senses.SenseSpeech
import brilato.event.senses.SenseSpeechEnd
import brilato.modules.asr.providers.google.GoogleCallback
import brilato.util.BlockingByteQueue
import brilato.util.Language

import com.google.api.gax.rpc.ApiCallContext
import com.google.api.gax.rpc.ApiStreamObserver
import com.google.api.gax.rpc.BidiStreamingCallable
import com.google.api.gax.rpc.ClientStreamReadyObserver
import com.google.api.gax.rpc.ResponseObserver as GaxResponseObserver
import com.google.cloud.speech.v1p1beta1.SpeechRecognitionAlternative
import com.google.cloud.speech.v1p1beta1.StreamingRecognitionResult
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeRequest
import com.google.cloud.speech.v1p1beta1.StreamingRecognizeResponse
import com.google.cloud.speech.v1p1beta1.WordInfo
import com.google.protobuf.Duration

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/** The streaming recognition rules: endpointing, results and stopping, against a fake service. */
class RecognitionHandlerTest {

    /**
     * A speech service that answers the n-th chunk of audio (0.1 s each) with answers[n], or with
     * an error at chunk breakAt.
     */
    private class FakeService(val answers: Map<Int, StreamingRecognizeResponse>, val breakAt: Int = 0) :
        BidiStreamingCallable<StreamingRecognizeRequest, StreamingRecognizeResponse>() {
        var chunks = 0
        /** Whether the handler ended this request stream. */
        var ended = false

        override fun internalCall(observer: GaxResponseObserver<StreamingRecognizeResponse>,
                                  ready: ClientStreamReadyObserver<StreamingRecognizeRequest>?, context: ApiCallContext?) =
            throw UnsupportedOperationException()

        override fun bidiStreamingCall(responses: ApiStreamObserver<StreamingRecognizeResponse>) =
            object : ApiStreamObserver<StreamingRecognizeRequest> {
                override fun onNext(request: StreamingRecognizeRequest) {
                    if (request.hasStreamingConfig()) return
                    if (++chunks == breakAt) responses.onError(RuntimeException("Connection reset"))
                    else answers[chunks]?.let { responses.onNext(it) }
                }
                override fun onError(t: Throwable) { ended = true }
                override fun onCompleted() {}
            }
    }

    private fun response(text: String, final: Boolean = false, endSeconds: Double = 0.0) =
        StreamingRecognizeResponse.newBuilder().addResults(StreamingRecognitionResult.newBuilder()
            .setIsFinal(final).setLanguageCode("en-us").addAlternatives(SpeechRecognitionAlternative.newBuilder()
                .setTranscript(text).setConfidence(0.9f)
                .addWords(WordInfo.newBuilder().setEndTime(Duration.newBuilder()
                    .setSeconds(endSeconds.toLong()).setNanos(((endSeconds % 1) * 1e9).toInt()))))).build()

    /** Streams [seconds] of audio through a handler to the service; the events of that listen. */
    private fun recognize(id: String, service: FakeService, seconds: Int, queue: BlockingByteQueue = BlockingByteQueue(),
                          handler: RecognitionHandler = RecognitionHandler(queue, RecognizerLogger()),
                          setUp: (RecognitionHandler) -> Unit = {}): List<SenseSpeech> {
        handler.apply(setUp)
        val from = Runtime.mark()
        handler.start(AudioDefaults.DEFAULT_AUDIO_FORMAT, GoogleCallback(SenderForListeningEvents("nobody", id, language = Language.ENGLISH_US)), service)
        if (seconds > 0) queue.write(ByteArray(32000 * seconds), 0, 32000 * seconds) else handler.abort()
        handler.awaitCompletion()
        Runtime.await(SenseSpeechEnd::class.java, from) { it.action == id }
        Runtime.await(SenseSpeech::class.java, from) { it.action == id && it.type != RecognitionType.INTERIM }
        return Runtime.all(SenseSpeech::class.java, from).filter { it.action == id }
    }

    @Test
    fun `speech ends after the end silence, finals are joined, unchanged interims are not repeated`() {
        val service = FakeService(mapOf(2 to response("hel"), 3 to response("hel"), 4 to response("hello", true, 0.4),
            5 to response(" there ", true, 0.5)))
        val events = recognize("speech", service, 10) { it.endSilTimeout = 1000 }
        assertEquals(listOf("hel", "hello", "hello there"), events.filter { it.type == RecognitionType.INTERIM }.map { it.text })
        val final = events.last()
        assertEquals(RecognitionType.FINAL to "hello there", final.type to final.text)
        assertEquals(Language.ENGLISH_US, final.language)
        // The chunk that takes the silence past 1 s (0.5 s + 1.1 s) is not sent.
        assertEquals(15, service.chunks)
    }

    @Test
    fun `no speech within the timeout is silence, and a stop ends the stream at once`() {
        val service = FakeService(emptyMap())
        val silent = recognize("silence", service, 10) { it.noSpeechTimeout = 500 }
        assertEquals(listOf(RecognitionType.SILENCE), silent.map { it.type })
        assertEquals(5, service.chunks)

        assertEquals(0, recognize("stopped", FakeService(emptyMap()), 0).count { it.type == RecognitionType.INTERIM })
    }

    @Test
    @Timeout(30)
    fun `a listen after a stream broke off ends that stream first, and gets all the audio`() {
        val queue = BlockingByteQueue()
        val handler = RecognitionHandler(queue, RecognizerLogger())
        val broken = FakeService(emptyMap(), breakAt = 1)
        val from = Runtime.mark()
        handler.start(AudioDefaults.DEFAULT_AUDIO_FORMAT, GoogleCallback(SenderForListeningEvents("nobody", "broken", language = Language.ENGLISH_US)), broken)
        queue.write(ByteArray(3200), 0, 3200)
        Runtime.await(SenseSpeech::class.java, from) { it.action == "broken" }

        // The broken stream's thread still waits for audio when the next listen starts.
        val next = FakeService(emptyMap())
        val silent = recognize("next", next, 10, queue, handler) { it.noSpeechTimeout = 500 }
        assertTrue(broken.ended)
        assertEquals(1, broken.chunks)
        assertEquals(listOf(RecognitionType.SILENCE), silent.map { it.type })
        assertEquals(5, next.chunks)
    }
}
