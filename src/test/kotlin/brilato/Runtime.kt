package brilato

import brilato.event.Event
import brilato.event.EventSystem
import brilato.server.startModules

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The program's modules, started once for all tests as the main starts them, and a client that
 * records every event sent.
 */
object Runtime {
    private val received = CopyOnWriteArrayList<Event>()

    init {
        EventSystem.addClient { received.add(it) }
        startModules()
    }

    /** The first matching event of the type received after the mark (or at all), waiting for it. */
    fun <T : Event> await(type: Class<T>, from: Int = 0, timeoutMs: Long = 10000, match: (T) -> Boolean = { true }): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            received.drop(from).firstOrNull { type.isInstance(it) && match(type.cast(it)) }?.let { return type.cast(it) }
            Thread.sleep(20)
        }
        throw AssertionError("No ${type.simpleName} within $timeoutMs ms")
    }

    /** Every event of the type received after the mark. */
    fun <T : Event> all(type: Class<T>, from: Int = 0): List<T> = received.drop(from).filterIsInstance(type)

    /** A position in what was received, for await(from = mark()). */
    fun mark(): Int = received.size
}
