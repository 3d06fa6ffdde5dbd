/*
 * Drives the face jobs end to end: each test sends actions or requests through EventSystem, waits
 * for the matching events with Runtime.await from a mark taken just before, and checks the text
 * frames the face broker streams over a local socket. The companion opens that socket once for the
 * whole class, and a daemon thread appends every line to frames. Each test therefore records
 * frames.size first and then searches only later frames with awaitFrame. Event marks and frame
 * indexes are two separate cursors, one over events and one over broker lines.
 */
package brilato.modules.face

import brilato.Runtime
import brilato.autobehavior.DEFAULT_MICRO_EXPRESSION
import brilato.autobehavior.Microexpression
import brilato.autobehavior.ParamAdjust
import brilato.autobehavior.Repeat
import brilato.event.EventSystem
import brilato.event.actions.ActionConfigFace
import brilato.event.actions.ActionGaze
import brilato.event.actions.ActionGesture
import brilato.event.actions.ActionGestureStop
import brilato.event.actions.ActionLipSync
import brilato.event.actions.ActionLipSyncStop
import brilato.event.actions.ActionMicroexpression
import brilato.event.actions.ActionSetLEDStrip
import brilato.event.actions.ActionSetSolidLED
import brilato.event.monitors.MonitorConfigFace
import brilato.event.monitors.MonitorGaze
import brilato.event.monitors.MonitorGestureEnd
import brilato.event.monitors.MonitorGestureStart
import brilato.event.monitors.MonitorLipSyncStart
import brilato.event.requests.RequestFace
import brilato.event.requests.RequestFurhatGaze
import brilato.event.responses.ResponseFace
import brilato.event.responses.ResponseFurhatGaze
import brilato.gestures.Frame
import brilato.gestures.Gesture
import brilato.records.Location
import brilato.records.Pixel
import brilato.records.Transcription
import brilato.util.FurhatUtil

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The face jobs, through the modules as the main starts them, with the frames read from the face broker. */
class FaceJobsTest {
    companion object {
        /**
         * Written by the reader thread while the tests read it; a copy-on-write list lets
         * awaitFrame copy and scan it without locking and without a concurrent-modification
         * failure.
         */
        private val frames = CopyOnWriteArrayList<String>()

        init {
            Runtime.mark() // starts the modules, and with them the face broker
            val broker = Socket("localhost", VirtualFurhatBroker.PORT)
            // The thread ends only when the broker closes the stream; as a daemon it does not keep
            // the test JVM alive.
            thread(isDaemon = true) { broker.getInputStream().bufferedReader().forEachLine { frames.add(it) } }
        }

        /** The first frame after the mark that contains the pattern, waiting for it. */
        private fun awaitFrame(from: Int, pattern: String, timeoutMs: Long = 5000): String {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                // drop(from) skips frames that arrived before the caller's index, and `in` on a
                // Regex searches anywhere in the line rather than matching the whole line; the
                // list is scanned anew on each poll, so the earliest match is the one returned.
                frames.drop(from).firstOrNull { Regex(pattern) in it }?.let { return it }
                Thread.sleep(20)
            }
            // Thrown as an AssertionError so that JUnit reports a missing frame as a test failure.
            throw AssertionError("No frame with $pattern within $timeoutMs ms")
        }
    }

    @Test
    fun `a gaze turns the neck and is reported`() {
        val from = Runtime.mark()
        // Taken before the send so that frames left over from earlier tests cannot match.
        val frame = frames.size
        val gaze = ActionGaze().apply { location = Location(0.5, 0.2, 1.0); speed = ActionGaze.Speed.FAST }
        EventSystem.send(gaze)
        // The target lies 0.5 to the side at depth 1.0, which is about 26.6 degrees of pan; toInt
        // truncates that to 26.
        assertEquals(26, Runtime.await(MonitorGaze::class.java, from) { it.action == gaze.id }.rotation!!.y.toInt())
        awaitFrame(frame, "P26")
        EventSystem.send(RequestFurhatGaze())
        // The reported gaze location keeps the y value that was sent.
        assertEquals(0.2, Runtime.await(ResponseFurhatGaze::class.java, from).location!!.y)
    }

    @Test
    fun `library and inline gestures play with their events, and a gesture stops by id`() {
        var from = Runtime.mark()
        val frame = frames.size
        EventSystem.send(ActionGesture().apply { name = "BigSmile"; id = "big" })
        Runtime.await(MonitorGestureStart::class.java, from) { it.action == "big" && it.name == "BigSmile" }
        awaitFrame(frame, "B5,[1-9]") // SMILE_OPEN
        Runtime.await(MonitorGestureEnd::class.java, from) { it.action == "big" }

        // Inside apply, frames is the Gesture's own list of Frame, not the companion's list of
        // broker lines.
        val inline = Gesture("mine").apply {
            frames.add(Frame(listOf(0.2)).apply { params.put("EXPR_SAD", 1.0); led = Pixel(1, 2, 3); texture = "Marty" })
            // The second key frame at 5 s keeps the gesture running long enough for the stop below
            // to end it.
            frames.add(Frame(listOf(5.0)).apply { params.put("EXPR_SAD", 0.0) })
        }
        from = Runtime.mark()
        EventSystem.send(ActionGesture.Builder().gesture(inline).buildEvent().apply { id = "mine" })
        Runtime.await(MonitorGestureStart::class.java, from) { it.action == "mine" && it.name == "mine" }
        awaitFrame(frame, "B3,[1-9]")
        // The frame's single led colour shows on the first two LEDs as 1,2,3.
        awaitFrame(frame, "L0,1,2,3L1,1,2,3")
        assertEquals("Marty", Runtime.await(MonitorConfigFace::class.java, from).state!!.texture)
        // The question mark is escaped because the pattern is a regex.
        awaitFrame(frame, "SMarty\\?")
        EventSystem.send(ActionGestureStop().apply { action = "mine" })
        // The 2 s limit falls before the 5 s key frame, so the end must come from the stop by id.
        Runtime.await(MonitorGestureEnd::class.java, from, 2000) { it.action == "mine" }
    }

    @Test
    fun `lip sync moves the mouth and stops`() {
        val from = Runtime.mark()
        val frame = frames.size
        // Two phones with start and end times in seconds; AU runs from 0.2 s to 4.0 s.
        val phones = Transcription().apply { add("B", null, 0.0f, 0.2f); add("AU", null, 0.2f, 4.0f) }
        EventSystem.send(ActionLipSync.Builder().action("speech1").phones(phones).buildEvent())
        Runtime.await(MonitorLipSyncStart::class.java, from) { it.action == "speech1" }
        awaitFrame(frame, "B33,[1-9]") // PHONE_BIGAAH opening towards its phone at 2.1 s
        // A fresh index, so that only a frame after the stop can show the mouth closed.
        val stop = frames.size
        EventSystem.send(ActionLipSyncStop())
        // The 1.5 s limit falls well before AU ends at 4.0 s, so the closed mouth comes from the
        // stop and not from the end of the phones.
        awaitFrame(stop, "B33,0", 1500)
    }

    @Test
    fun `LEDs reach the frames and a strip of the wrong size is refused`() {
        val frame = frames.size
        EventSystem.send(ActionSetLEDStrip().apply { pixels = List(3) { Pixel(50, 50, 50) } })
        // Gives a wrongly sized strip time to reach a frame, if it were taken.
        Thread.sleep(200)
        EventSystem.send(ActionSetSolidLED.Builder().red(7).green(8).blue(9).buildEvent())
        // The first frame with LED data after the index must already show the solid colour; had
        // the three-pixel strip been applied, an L0 frame with 50,50,50 would have come first.
        assertTrue(awaitFrame(frame, "L0,").contains("L0,7,8,9L1,7,8,9"), "the short strip left no frame")
        EventSystem.send(ActionSetLEDStrip().apply { pixels = List(AnimationHandler.numberOfLeds) { Pixel(it, 0, 1) } })
        // Pixel(it, 0, 1) puts each LED's index in its red value, so LED 84 reads 84,0,1 and LED
        // 85 reads 85,0,1.
        awaitFrame(frame, "L84,84,0,1L85,85,0,1")
    }

    @Test
    fun `the default micro-expression blinks and another replaces it`() {
        // Waits, without a mark, for a Blink gesture start as the sign that the default
        // micro-expression is running.
        Runtime.await(MonitorGestureStart::class.java) { it.name == "Blink" }
        val frame = frames.size
        val ears = Microexpression(repeats = listOf(Repeat(100, 200, adjustments = listOf(ParamAdjust("EARS_OUT", 0.5, 0.6)))))
        EventSystem.send(ActionMicroexpression.Builder().microexpression(ears).buildEvent())
        // The pattern accepts only values 75 to 89 on that parameter.
        awaitFrame(frame, "B15,(7[5-9]|8[0-9])")
        // Restores the default so that tests running later still see it; JUnit fixes no order
        // between tests.
        EventSystem.send(ActionMicroexpression.Builder().microexpression(DEFAULT_MICRO_EXPRESSION).buildEvent())
    }

    @Test
    fun `the face is reported and configured, with its files under the root`() {
        var from = Runtime.mark()
        EventSystem.send(RequestFace())
        val face = Runtime.await(ResponseFace::class.java, from)
        assertEquals("bertil", face.model)
        // The single model offers exactly these two textures, Marty being the one the gesture test
        // applies.
        assertEquals(setOf("default", "Marty"), face.models.single().textures.map { it.name }.toSet())

        from = Runtime.mark()
        EventSystem.send(ActionConfigFace().apply {
            texture = "default"
            params = listOf(ResponseFace.Param().apply { name = "POSITION_X"; value = 12.5 },
                ResponseFace.Param().apply { name = "GAZE_PAN"; value = 2.0 })
            saveCalibration = true
            config = """{"lights": []}"""
            neckParams = "pan.speed=40"
        })
        // Waits for the state with the sent texture and passes over states that carry another
        // texture.
        val state = Runtime.await(MonitorConfigFace::class.java, from) { it.state!!.texture == "default" }.state!!
        assertEquals(12.5, state.params.first { it.name == "POSITION_X" }.value)
        // The gaze params are set by their own names.
        assertEquals(2.0, FaceParam.GAZE_PAN.value)
        val root = FurhatUtil.getRootDir()
        // Calibration is saved with three decimals in a file named after the model.
        assertTrue("POSITION_X=12.500" in File(root, "properties/face_bertil.properties").readText())
        assertTrue("texture=default" in File(root, "properties/face.properties").readText())
        // The config text is written unchanged into the model's folder, and the neck params go to
        // their own file.
        assertEquals("""{"lights": []}""", File(root, "models/bertil/rconfig.json").readText())
        assertEquals("pan.speed=40", File(root, "properties/neck.properties").readText())
    }
}
