package brilato.event

import brilato.event.actions.ActionGaze
import brilato.event.monitors.MonitorSpeechWord
import brilato.event.requests.RequestFace
import brilato.records.Location
import brilato.records.Record

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class EventSystemTest {

    /** Keeps the gazes it gets; a RequestFace tells that everything sent before it has been handled. */
    private class GazeModule : EventModule() {
        val gazes: MutableList<ActionGaze> = Collections.synchronizedList(mutableListOf())
        val flushed = CountDownLatch(1)

        @ReactToEvent
        private fun onGaze(gaze: ActionGaze) {
            gazes.add(gaze)
        }

        @ReactToEvent
        private fun onFlush(request: RequestFace) = flushed.countDown()
    }

    private class WordModule(count: Int) : EventModule() {
        val positions: MutableList<Int> = Collections.synchronizedList(mutableListOf())
        val done = CountDownLatch(count)

        @ReactToEvent
        private fun onWord(word: MonitorSpeechWord) {
            positions.add(word.position)
            done.countDown()
        }
    }

    @Test
    fun `a handler gets the events of its type only`() {
        val gazeModule = GazeModule()
        val gaze = ActionGaze.Builder().location(Location(0.0, 0.0, 1.0)).buildEvent()

        EventSystem.send(gaze)
        EventSystem.send(RequestFace.Builder().buildEvent())

        assertTrue(gazeModule.flushed.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(gaze.id), gazeModule.gazes.map { it.id })
    }

    @Test
    fun `a module gets its events in the order sent`() {
        val count = 200
        val module = WordModule(count)

        for (i in 0 until count) {
            EventSystem.send(MonitorSpeechWord.Builder().position(i).buildEvent())
        }

        assertTrue(module.done.await(5, TimeUnit.SECONDS))
        assertEquals((0 until count).toList(), module.positions.toList())
    }

    @Test
    fun `sendInternal reaches no client, send does`() {
        val received = Collections.synchronizedList(mutableListOf<Event>())
        val client: (Event) -> Unit = { received.add(it) }
        EventSystem.addClient(client)
        try {
            val internal = MonitorSpeechWord.Builder().position(1).buildEvent()
            val public = MonitorSpeechWord.Builder().position(2).buildEvent()

            EventSystem.sendInternal(internal)
            EventSystem.send(public)

            assertEquals(listOf(public.id), received.map { it.id })
        } finally {
            EventSystem.removeClient(client)
        }
    }

    @Test
    fun `events go to JSON and back`() {
        val gaze = ActionGaze.Builder().location(Location(1.0, 2.0, 3.0)).speed(ActionGaze.Speed.FAST).buildEvent()
        val gazeBack = Record.mapper.readValue(gaze.toJSON(), ActionGaze::class.java)
        assertEquals(gaze.id, gazeBack.id)
        assertEquals(ActionGaze.Speed.FAST, gazeBack.speed)
        assertEquals(listOf(1.0, 2.0, 3.0), gazeBack.location!!.let { listOf(it.x, it.y, it.z) })
    }
}
