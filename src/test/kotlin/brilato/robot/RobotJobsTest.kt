/*
 * Tests the robot-mode jobs. Before any test, it compiles a native Acapela library into the first
 * LD_LIBRARY_PATH folder and starts AudioCore as a separate Java process logging to audiocore.log.
 * It waits for port 5576 to accept connections, then takes a mark so the modules start with
 * AudioCore reachable. Tests send events and wait for the answers after a mark. The speak helper
 * chooses a voice, speaks with word monitoring and returns the mark taken just before the speech.
 * The tests check microphones, voices, face targets, lip sync, voice usage lines and microphone
 * frames.
 */
package brilato.robot

import brilato.Runtime
import brilato.audio.AudioListener
import brilato.audio.EmbeddedMicrophone
import brilato.audio.MicrophoneModule
import brilato.event.EventSystem
import brilato.event.actions.ActionConfigMicrophones
import brilato.event.actions.ActionConfigVoice
import brilato.event.actions.ActionLipSync
import brilato.event.actions.ActionSpeech
import brilato.event.monitors.MonitorConfigMicrophones
import brilato.event.monitors.MonitorConfigVoice
import brilato.event.monitors.MonitorLipSyncStart
import brilato.event.monitors.MonitorSpeechEnd
import brilato.event.monitors.MonitorSpeechStart
import brilato.event.monitors.MonitorSpeechWord
import brilato.event.requests.RequestMicrophones
import brilato.event.requests.RequestVoice
import brilato.event.responses.ResponseMicrophones
import brilato.event.responses.ResponseVoice
import brilato.event.senses.SenseMicrophones
import brilato.modules.face.FaceParamSet
import brilato.util.FurhatUtil

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import java.io.File
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The robot-mode jobs (run by Maven in a process of their own with brilato.virtual=false), with
 * the AudioCore stand-in running and the Acapela stand-in library built where JNA finds it.
 */
class RobotJobsTest {
    companion object {
        /**
         * Set in startHosts and destroyed in stopHosts once all tests are done.
         */
        private lateinit var audioCore: Process

        @JvmStatic
        @BeforeAll
        fun startHosts() {
            // The robot execution puts this folder on java.library.path through LD_LIBRARY_PATH.
            val native = File(System.getenv("LD_LIBRARY_PATH").split(":")[0], "Acapela").apply { mkdirs() }
            val stubs = File(System.getProperty("basedir"), "stubs")
            // Builds a shared object named AcaTTS.64.so from the C source, linking the math
            // library. The compiler's output goes to the test console, and it must exit with 0
            // before AudioCore starts.
            val gcc = ProcessBuilder("gcc", "-shared", "-fPIC", "-o", "$native/AcaTTS.64.so", "$stubs/acapela/acatts.c", "-lm").inheritIO().start()
            assertEquals(0, gcc.waitFor())
            // Runs AudioCore.java in the java launcher's single-source mode on the test classpath.
            // Its output and errors are merged into audiocore.log under the root folder, which
            // mkdirs creates first.
            audioCore = ProcessBuilder("java", "-cp", System.getProperty("surefire.test.class.path"), "$stubs/audiocore/AudioCore.java")
                .redirectErrorStream(true).redirectOutput(File(FurhatUtil.getRootDir().apply { mkdirs() }, "audiocore.log")).start()
            val end = System.currentTimeMillis() + 30000
            // Polls every 200 ms for at most 30 s.
            while (!listening() && System.currentTimeMillis() < end) Thread.sleep(200)
            // The modules start now, with AudioCore answering.
            Runtime.mark()
        }

        private fun listening() = try {
            // Any exception while connecting counts as not listening; a successful socket is
            // closed at once.
            Socket("localhost", 5576).close(); true
        } catch (e: Exception) {
            false
        }

        @JvmStatic
        @AfterAll
        fun stopHosts() {
            audioCore.destroy()
        }

        /** Speaks the text with the named voice, to its end; the mark taken before the speech. */
        fun speak(voice: String, text: String): Int {
            var from = Runtime.mark()
            EventSystem.send(ActionConfigVoice().apply { name = voice })
            // The voice config must be saved before speaking, or the speech would use the previous
            // voice.
            assertTrue(Runtime.await(MonitorConfigVoice::class.java, from).successfulSave)
            // A second mark keeps the config events out; the returned mark is where the speech's
            // lip sync, start and word events begin.
            from = Runtime.mark()
            EventSystem.send(ActionSpeech().apply { this.text = text; monitorWords = true })
            // Takes the first end event after the mark without filtering by id, so speak expects
            // no other speech to be in flight.
            Runtime.await(MonitorSpeechEnd::class.java, from)
            return from
        }
    }

    @Test
    fun `S2 robot mode starts with AudioCore's microphone, the on-board voices and the model's targets`() {
        val from = Runtime.mark()
        EventSystem.send(RequestMicrophones())
        EventSystem.send(RequestVoice())
        val microphones = Runtime.await(ResponseMicrophones::class.java, from)
        // In robot mode the module's microphone must be an EmbeddedMicrophone, reported by name
        // and listed among the devices.
        assertTrue(MicrophoneModule.microphone is EmbeddedMicrophone)
        assertEquals(MicrophoneModule.microphone.name, microphones.microphone)
        assertTrue(microphones.microphone in microphones.availableDevices)
        val voices = Runtime.await(ResponseVoice::class.java, from).voiceList.map { it.uniqueName }
        assertTrue(voices.containsAll(listOf("Flora-CereVoice", "Oskar22k-Acapela")), "$voices")
        // The face's targets are those of targets.txt beside the model file.
        val targets = File(FurhatUtil.getRootDir("models"), "bertil/targets.txt").readLines().filter { it.isNotBlank() }
        // Each morph is formatted as its target and name with one space, matching the non-blank
        // lines of targets.txt in order.
        assertEquals(targets, FaceParamSet.getMorphList().map { "${it.morphTarget} ${it.name}" })
    }

    @Test
    fun `a CereVoice voice speaks with lip sync and words`() {
        val from = speak("Flora", "Hello there, how are you?")
        val lips = Runtime.await(ActionLipSync::class.java, from)
        // EH is one of the face's phone names, so the CereVoice phones were mapped to it.
        assertTrue(lips.phones!!.phones.any { it.name == "EH" }, "vowels mapped for the face")
        // The lip sync start carries the same action id as the ActionLipSync.
        Runtime.await(MonitorLipSyncStart::class.java, from) { it.action == lips.action }
        Runtime.await(MonitorSpeechStart::class.java, from)
        // All word events since the mark are taken unfiltered; speak left only this one speech in
        // flight.
        assertEquals(listOf("Hello", "there", "how", "are", "you"), Runtime.all(MonitorSpeechWord::class.java, from).map { it.word })
    }

    @Test
    fun `an Acapela voice speaks with lip sync from its visemes`() {
        val from = speak("Oskar22k", "Good morning, my friend.")
        val phones = Runtime.await(ActionLipSync::class.java, from).phones!!.phones
        // m (viseme 21) and o (8) as the face's phones; the closing silence trimmed.
        assertTrue(phones.map { it.name }.containsAll(listOf("B", "EU")))
        // The last phone must not be the _s silence.
        assertTrue(phones.last().name != "_s")
        assertTrue(Runtime.await(MonitorSpeechStart::class.java, from).length > 1000)
    }

    @Test
    fun `each speech adds one voice-usage line, a blank one none`() {
        // Lines are gathered across all files in voice_usage; a missing folder gives null from
        // listFiles and counts as no lines.
        fun lines() = FurhatUtil.getRootDir("voice_usage").listFiles()?.flatMap { it.readLines() } ?: emptyList()
        val before = lines()
        var from = Runtime.mark()
        // A blank speech runs first, so the count growing by exactly one after it and a real
        // speech shows the blank one logged nothing.
        EventSystem.send(ActionSpeech().apply { text = " " })
        Runtime.await(MonitorSpeechEnd::class.java, from)
        from = speak("Flora", "Once more.")
        assertEquals(before.size + 1, lines().size)
        // The newest line must end with a space and the voice's unique name.
        assertTrue(lines().last().endsWith(" Flora-CereVoice"))
    }

    @Test
    fun `M3 microphone choice, refresh and frames come from AudioCore`() {
        var from = Runtime.mark()
        // A refresh is answered with a SenseMicrophones event carrying the device list.
        EventSystem.send(ActionConfigMicrophones().apply { refresh = true })
        val devices = Runtime.await(SenseMicrophones::class.java, from).state!!.availableDevices
        assertTrue(devices.isNotEmpty())
        from = Runtime.mark()
        // Choosing the last device checks that a choice other than the first is saved and reported
        // back.
        EventSystem.send(ActionConfigMicrophones().apply { microphone = devices.last() })
        assertEquals(devices.last(), Runtime.await(MonitorConfigMicrophones::class.java, from).state!!.microphone)
        // The chosen microphone's audio format is mono.
        assertEquals(1, MicrophoneModule.microphone.audioFormat.channels)
        // The chosen device's sound comes in as frames.
        val frames = LinkedBlockingQueue<ByteArray>()
        MicrophoneModule.microphone.addAudioListener(object : AudioListener {
            override fun listenAudio(samples: ByteArray) {
                // Empty arrays are ignored, so only a frame carrying bytes counts.
                if (samples.isNotEmpty()) frames.add(samples)
            }
        })
        // At least one frame must arrive within 5 s.
        assertTrue(frames.poll(5, TimeUnit.SECONDS) != null)
    }
}
