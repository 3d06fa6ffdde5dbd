/*
 * Runs against the modules that Runtime starts once. The first test checks the default
 * microphone's listeners and the level stream on WebSocket port 8083. The second sends a
 * microphone config and reads it back from events, EnergyVAD and the saved properties file. The
 * third checks EnergyVAD.power2 on fixed frames.
 */
package brilato.audio

import brilato.Runtime
import brilato.event.EventSystem
import brilato.event.actions.ActionConfigMicrophones
import brilato.event.monitors.MonitorConfigMicrophones
import brilato.event.requests.RequestMicrophones
import brilato.event.responses.ResponseMicrophones
import brilato.modules.asr.RecognizerModule
import brilato.records.Location
import brilato.util.PropertiesFile

import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.eclipse.jetty.websocket.api.WebSocketAdapter
import org.eclipse.jetty.websocket.client.WebSocketClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The microphone jobs in virtual mode: the default sound line (the ALSA stand-in's speech). */
class MicrophoneJobsTest {

    @Test
    fun `M1 M2 the default line feeds the VAD and the recognizer, and 8083 sends levels that follow the sound`() {
        // Touching Runtime here runs its initializer, which starts the modules before
        // MicrophoneModule is read; the returned mark is unused.
        Runtime.mark() // the modules started, the level server with them
        val microphone = MicrophoneModule.microphone
        assertTrue(microphone.vad in microphone.listeners && RecognizerModule.recognizer in microphone.listeners)
        val client = WebSocketClient().apply { start() }
        val levels = LinkedBlockingQueue<Int>()
        client.connect(object : WebSocketAdapter() {
            override fun onWebSocketText(message: String) {
                // The level is the fourth space-separated field of each message.
                levels.add(message.split(" ")[3].toInt())
            }
        }, URI("ws://localhost:8083")).get(10, TimeUnit.SECONDS)
        // The stand-in loops a spoken sentence and two seconds of near silence.
        val seen = mutableSetOf<Int>()
        val end = System.currentTimeMillis() + 15000
        // The loop stops once one loud level (30 or more) and one quiet level (under 10) have both
        // been seen, or after 15 seconds. Each poll waits up to a second.
        while ((seen.none { it >= 30 } || seen.none { it < 10 }) && System.currentTimeMillis() < end) {
            levels.poll(1, TimeUnit.SECONDS)?.let { seen.add(it) }
        }
        client.stop()
        assertTrue(seen.any { it >= 30 } && seen.any { it < 10 }, "levels seen: $seen")
    }

    @Test
    fun `M3 the microphone location and speech level are configured, saved and reported`() {
        var from = Runtime.mark()
        EventSystem.send(ActionConfigMicrophones().apply { location = Location(0.1, -0.2, 0.05); speechLevel = 40 })
        // The match picks the monitor carrying the new level rather than another config monitor
        // arriving after the mark.
        val monitor = Runtime.await(MonitorConfigMicrophones::class.java, from) { it.state?.speechLevel == 40 }
        assertTrue(monitor.successfulSave)
        from = Runtime.mark()
        EventSystem.send(RequestMicrophones())
        val state = Runtime.await(ResponseMicrophones::class.java, from)
        assertEquals(listOf("Default"), state.availableDevices)
        assertEquals(-0.2, state.location.y)
        assertEquals(40, EnergyVAD.globalSpeechLevel)
        // A fresh PropertiesFile reads the saved file from disk. The Location default makes
        // getRecord parse the stored JSON as a Location.
        val saved = PropertiesFile("microphone.properties").apply { putDefault("location", Location(0.0, 0.0, 0.0)) }
        assertEquals(40, saved.getInteger("speechLevel"))
        assertEquals(0.05, (saved.getRecord("location") as Location).z)
    }

    @Test
    fun `the VAD level is the frame's RMS in dB plus 50, within 0 to 99`() {
        val vad = EnergyVAD(AudioDefaults.DEFAULT_AUDIO_FORMAT)
        // Alternating plus and minus amplitude keeps every sample at the same magnitude, so the
        // RMS equals the amplitude. Full scale gives 50, a tenth of it gives 40, and silence gives
        // 0.
        fun level(amplitude: Double) = vad.power2(DoubleArray(160) { if (it % 2 == 0) amplitude else -amplitude })
        assertEquals(50, level(32767.0))
        assertEquals(40, level(3276.7))
        assertEquals(0, level(0.0))
    }
}
