/*
 * Starts the program's main class in a separate JVM whose root and working folder are a fresh
 * temporary folder, and waits up to 60 s for the event server port. The tests run in the order of
 * their Order numbers because the last one ends the process. They check the open ports and the
 * renderer log, then drive the process over WebSocket: JSON events must be answered, and a restart
 * must exit with code 0.
 */
package brilato.server

import brilato.modules.face.VirtualFurhatBroker

import org.eclipse.jetty.websocket.api.WebSocketAdapter
import org.eclipse.jetty.websocket.client.WebSocketClient
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The program started as the README starts it, in a process of its own (run alone by Maven, so
 * its ports are free), and driven over its sockets.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StartTest {
    companion object {
        /**
         * Created once when the companion loads and passed both as -Dbrilato.root and as the
         * working folder, so logs such as out.log and logs/renderer.log land there.
         */
        private val root: File = Files.createTempDirectory("start").toFile()
        private lateinit var process: Process

        private fun connects(port: Int) = try {
            Socket("localhost", port).close(); true
        } catch (e: Exception) {
            false
        }

        /**
         * Polls every 100 ms until the deadline. The returned value is one last check of the
         * condition, so it is true if the condition holds at that check.
         */
        private fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition() && System.currentTimeMillis() < end) Thread.sleep(100)
            return condition()
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            // The test JVM's brilato.library and classpath are passed on, so the child finds the
            // same classes and library folder.
            process = ProcessBuilder("java", "-Dbrilato.root=$root",
                "-Dbrilato.library=" + System.getProperty("brilato.library"),
                "-cp", System.getProperty("surefire.test.class.path"), "brilato.server.MainKt")
                .directory(root).redirectErrorStream(true).redirectOutput(File(root, "out.log")).start()
            assertTrue(waitFor(60000) { connects(EventServer.PORT) }, "the event server listens")
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            process.destroy()
        }
    }

    @Test
    @Order(1)
    fun `S1 starts the face broker, the audio levels and the renderer, and the face blinks`() {
        assertTrue(connects(VirtualFurhatBroker.PORT))
        assertTrue(connects(8083))
        val frames = File(root, "logs/renderer.log")
        // The default micro-expression blinks every few seconds: blink frames reach the renderer.
        assertTrue(waitFor(20000) { frames.exists() && frames.readText().contains("B") }, "frames logged by the renderer")
    }

    @Test
    @Order(2)
    fun `S3 a client sends JSON events and gets the events sent back`() {
        val client = WebSocketClient().apply { start() }
        val received = LinkedBlockingQueue<String>()
        val session = client.connect(object : WebSocketAdapter() {
            override fun onWebSocketText(message: String) {
                received.add(message)
            }
        }, URI("ws://localhost:${EventServer.PORT}")).get(10, TimeUnit.SECONDS)
        // Invalid JSON and an unknown event name are sent first, and the third request must still
        // be answered.
        session.remote.sendString("not json")
        session.remote.sendString("""{"event_name": "NoSuchEvent"}""")
        session.remote.sendString("""{"event_name": "RequestSystemStatus"}""")
        val end = System.currentTimeMillis() + 10000
        var answer: String? = null
        while (answer == null && System.currentTimeMillis() < end) {
            // Other messages are skipped. Polling one second at a time for up to 10 s looks for
            // the compact form "event_name":"SenseSystemStarted", with no space after the colon.
            answer = received.poll(1, TimeUnit.SECONDS)?.takeIf { "\"event_name\":\"SenseSystemStarted\"" in it }
        }
        assertTrue(answer != null, "SenseSystemStarted came back")
        client.stop()
    }

    @Test
    @Order(3)
    fun `ActionSystemRestart ends the process`() {
        val client = WebSocketClient().apply { start() }
        val session = client.connect(WebSocketAdapter(), URI("ws://localhost:${EventServer.PORT}")).get(10, TimeUnit.SECONDS)
        session.remote.sendString("""{"event_name": "ActionSystemRestart"}""")
        // waitFor returns false if the process is still running after 20 s, and the exit code must
        // then be 0.
        assertTrue(process.waitFor(20, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue())
        client.stop()
    }
}
