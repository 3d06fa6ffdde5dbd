/*
 * Drives speech synthesis end to end through the event system. Each test sends actions with
 * EventSystem and reads the resulting monitor events back through Runtime, counting only events
 * after a mark taken before the send. The companion object sets Polly keys and empties the
 * synthesizer cache once before all tests. Each test then starts with Joanna chosen, so cached
 * files land in the folder held in cache. Helpers build a speech, send it and wait for its end
 * event by the speech's id, and collect its word events.
 */
package brilato.modules.tts

import brilato.Runtime
import brilato.event.EventSystem
import brilato.event.actions.ActionConfigSpeaker
import brilato.event.actions.ActionConfigVoice
import brilato.event.actions.ActionLipSync
import brilato.event.actions.ActionSpeech
import brilato.event.actions.ActionSpeechStop
import brilato.event.actions.ActionSynthesizerCacheDelete
import brilato.event.monitors.MonitorConfigSpeaker
import brilato.event.monitors.MonitorConfigVoice
import brilato.event.monitors.MonitorSpeechEnd
import brilato.event.monitors.MonitorSpeechMark
import brilato.event.monitors.MonitorSpeechStart
import brilato.event.monitors.MonitorSpeechWord
import brilato.event.monitors.MonitorSynthesizerCacheDelete
import brilato.event.requests.RequestSpeaker
import brilato.event.requests.RequestVoice
import brilato.event.responses.ResponseSpeaker
import brilato.event.responses.ResponseVoice
import brilato.records.SynthesizerAuthDetails
import brilato.util.FurhatUtil
import brilato.util.Gender
import brilato.util.Language
import brilato.util.SynthesizerUtils

import com.sun.net.httpserver.HttpServer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/**
 * The speech jobs, through the modules as the main starts them, with the voices of the Polly
 * stand-in that the README's test command starts.
 */
class SpeechJobsTest {
    companion object {
        /**
         * Folder where Joanna's synthesized files are looked for; tests find the .wav and .pho
         * files in it by the name in MonitorSpeechStart.cacheFile.
         */
        private val cache = File(FurhatUtil.getRootDir("speech_cache"), "Joanna-AmazonPolly")

        /**
         * The mark is taken before the send, so the await can still see a reply that comes back
         * before it starts waiting.
         */
        private fun config(config: ActionConfigVoice): MonitorConfigVoice {
            val from = Runtime.mark()
            EventSystem.send(config)
            return Runtime.await(MonitorConfigVoice::class.java, from)
        }

        /**
         * Changes only the Polly key and keeps a fixed secret. The voice test reuses this to check
         * that a new key is saved and the voice list is reported.
         */
        private fun keys(key: String) = config(ActionConfigVoice().apply {
            pollyAuthDetails = SynthesizerAuthDetails().apply { this.key = key; secret = "secret" }
        })

        /** Polly keys as a client gives them (the stand-in takes any), and an empty cache. */
        @JvmStatic
        @BeforeAll
        fun keys() {
            keys("key")
            // The cache is emptied after the keys are set, so the cache and repeat tests never
            // find files from earlier runs.
            SynthesizerUtils.clearSynthesizerCache()
        }
    }

    @BeforeEach
    fun joanna() {
        // Runs before every test, because the voice test switches to off, Brian, Hans and Celine
        // and would otherwise leave that voice and its cache folder for the next test.
        config(ActionConfigVoice().apply { name = "Joanna" })
    }

    /**
     * The text is set first and init runs after it, so a test can add flags such as monitorWords,
     * ifSilent or abort.
     */
    private fun speech(text: String, init: ActionSpeech.() -> Unit = {}) = ActionSpeech().apply { this.text = text; init() }

    /** Sends the speech and waits for its end. */
    private fun say(speech: ActionSpeech, from: Int = Runtime.mark()): MonitorSpeechEnd {
        // The default from is evaluated at the call, before the send. Callers pass their own mark
        // when they also need earlier events such as lip sync.
        EventSystem.send(speech)
        // Filtering by speech.id keeps the end of another speech in flight from being taken, as in
        // the abort test; the wait is up to 30000 ms.
        return Runtime.await(MonitorSpeechEnd::class.java, from, 30000) { it.action == speech.id }
    }

    /**
     * All word events since the mark that belong to this speech, in the order they were recorded.
     */
    private fun words(from: Int, speech: ActionSpeech) =
        Runtime.all(MonitorSpeechWord::class.java, from).filter { it.action == speech.id }.map { it.word }

    @Test
    fun `a text is said with lip sync, words and its mark, and cached`() {
        val from = Runtime.mark()
        // The mark tag is not a word: four plain words are expected, and a MonitorSpeechMark named
        // here must also arrive.
        val speech = speech("Hello <mark name=\"here\"/> there you are") { monitorWords = true }
        // A null stopped means the speech ran to its end.
        assertNull(say(speech, from).stopped)
        assertTrue(Runtime.await(ActionLipSync::class.java, from) { it.action == speech.id }.phones!!.phones.isNotEmpty())
        assertEquals(listOf("Hello", "there", "you", "are"), words(from, speech))
        Runtime.await(MonitorSpeechMark::class.java, from) { it.name == "here" }
        val wav = Runtime.await(MonitorSpeechStart::class.java, from) { it.action == speech.id }.cacheFile!!
        // The .pho file must share the .wav's base name, e.g. X.wav beside X.pho.
        assertTrue(File(cache, wav).exists() && File(cache, wav.replace(".wav", ".pho")).exists())
    }

    @Test
    fun `audio from a URL is fetched, cached and played with its events`() {
        // 32000 bytes make 16000 little-endian 16-bit mono samples, one second at 16 kHz. Only the
        // odd (high) byte of sample k is set, to k % 40, so the samples rise in 40 steps and
        // repeat, e.g. sample 41 is 1 * 256.
        val tone = ByteArray(32000) { if (it % 2 == 1) (it / 2 % 40).toByte() else 0 }
        val wav = ByteArrayOutputStream().also {
            // The stream length of 16000 is counted in frames of 2 bytes, matching the 32000 bytes
            // of tone.
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(tone), AudioFormat(16000f, 16, 1, true, false), 16000),
                AudioFileFormat.Type.WAVE, it)
        }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back from server.address.port in
        // the URL.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/tone.wav") { exchange ->
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        server.start()
        val from = Runtime.mark()
        val speech = speech("A tone") { audio = "http://localhost:${server.address.port}/tone.wav"; this.speech = "A tone" }
        assertNull(say(speech, from).stopped)
        Runtime.await(ActionLipSync::class.java, from) { it.action == speech.id }
        val cached = Runtime.await(MonitorSpeechStart::class.java, from) { it.action == speech.id }.cacheFile
        // Fetched audio is expected under cacheDir/audio, not in the voice's folder.
        assertTrue(File(SynthesizerUtils.cacheDir, "audio/$cached").exists())
        server.stop(0)
    }

    @Test
    fun `a stop ends the speech with where it stopped`() {
        val from = Runtime.mark()
        // The sentence is long enough to still be playing when the stop comes 500 ms after its
        // start.
        val speech = speech("This sentence is long enough to be stopped well before its end.")
        EventSystem.send(speech)
        val start = Runtime.await(MonitorSpeechStart::class.java, from, 30000) { it.action == speech.id }
        Thread.sleep(500)
        EventSystem.send(ActionSpeechStop())
        // The stop point must lie more than 100 below the length reported at the start, so the
        // speech was cut short and did not end on its own.
        assertTrue(Runtime.await(MonitorSpeechEnd::class.java, from) { it.action == speech.id }.stopped!! < start.length - 100)
    }

    @Test
    fun `the voice is set by keys, off, name, gender and language, and reported`() {
        // A new key must be saved and must bring back a voice list with Joanna, its Neural variant
        // and Hans.
        val keys = keys("other key")
        assertTrue(keys.successfulSave)
        assertEquals("other key", keys.state!!.pollyAuthDetails!!.key)
        assertTrue(keys.state!!.voiceList.map { it.name }.containsAll(listOf("Joanna", "Joanna-Neural", "Hans")))
        // The name off clears the voice: the config state and a later RequestVoice both report
        // null.
        assertNull(config(ActionConfigVoice().apply { name = "off" }).state!!.voice)
        val from = Runtime.mark()
        EventSystem.send(RequestVoice())
        assertNull(Runtime.await(ResponseVoice::class.java, from).voice)
        // The lowercase name brian still resolves to Brian-AmazonPolly.
        assertEquals("Brian-AmazonPolly", config(ActionConfigVoice().apply { name = "brian" }).state!!.voice)
        // With a language alone, de-DE gives Hans; with gender and language together, female fr-FR
        // gives Celine.
        assertEquals("Hans-AmazonPolly", config(ActionConfigVoice().apply { lang = Language("de-DE") }).state!!.voice)
        assertEquals("Celine-AmazonPolly",
            config(ActionConfigVoice().apply { gender = Gender.FEMALE; lang = Language("fr-FR") }).state!!.voice)
    }

    @Test
    fun `the speaker is reported and chosen`() {
        var from = Runtime.mark()
        EventSystem.send(RequestSpeaker())
        // The last listed speaker is chosen, and the saved state must report that same speaker
        // back.
        val speaker = Runtime.await(ResponseSpeaker::class.java, from).speakerList.last()
        from = Runtime.mark()
        EventSystem.send(ActionConfigSpeaker().apply { this.speaker = speaker })
        val config = Runtime.await(MonitorConfigSpeaker::class.java, from)
        assertTrue(config.successfulSave)
        assertEquals(speaker, config.state!!.speaker)
    }

    @Test
    fun `the cache is emptied and the delete answered`() {
        // Speaking first puts a file in the cache, so the delete has something to remove.
        say(speech("Something to cache."))
        val from = Runtime.mark()
        EventSystem.send(ActionSynthesizerCacheDelete())
        Runtime.await(MonitorSynthesizerCacheDelete::class.java, from)
        // list() gives null if the folder itself is gone, so both a removed and an emptied cache
        // pass.
        assertTrue(SynthesizerUtils.cacheDir.list().isNullOrEmpty())
    }

    @Test
    fun `a repeat is served from the cache, and text refused as SSML is said as plain text`() {
        val from = Runtime.mark()
        // The ampersand makes the text fail as SSML. It is still said as plain text, and the
        // ampersand comes back as a word of its own.
        val first = speech("Tom & Jerry") { monitorWords = true }
        say(first, from)
        assertEquals(listOf("Tom", "&", "Jerry"), words(from, first))
        // The cache name is the URL-encoded text: spaces become + and & becomes %26. Its modified
        // time is set to 0 so that a rewrite would change it.
        val pho = File(cache, "Tom+%26+Jerry.pho").apply { setLastModified(0) }
        say(speech("Tom & Jerry"))
        // An unchanged time shows that the second identical speech was served from the cache and
        // the .pho file was not written again.
        assertEquals(0, pho.lastModified())
    }

    @Test
    fun `blank text and ifSilent while speaking end at once, and abort stops what is said`() {
        val from = Runtime.mark()
        val long = speech("This sentence is long enough to be stopped well before its end.")
        EventSystem.send(long)
        // Waiting for the long speech to start ensures the next speeches arrive while something is
        // being said.
        Runtime.await(MonitorSpeechStart::class.java, from, 30000) { it.action == long.id }
        val blank = speech(" ")
        // Blank text and an ifSilent speech during speaking both end at once with stopped 0.
        assertEquals(0, say(blank).stopped)
        assertEquals(0, say(speech("Not now.") { ifSilent = true }).stopped)
        // An abort speech is said in full, and the long speech it interrupts ends with a stop
        // point set.
        assertNull(say(speech("Instead.") { abort = true }).stopped)
        assertNotNull(Runtime.await(MonitorSpeechEnd::class.java, from) { it.action == long.id }.stopped)
        // The blank speech never produced a start event.
        assertTrue(Runtime.all(MonitorSpeechStart::class.java, from).none { it.action == blank.id })
    }
}
