package brilato.event

import brilato.util.CommonUtils

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Delivers events to the registered modules and to the connected clients. Sending never waits
 * for a handler: each module has a thread of its own that takes its events one at a time, in the
 * order they were sent.
 */
object EventSystem {
    private val logger = CommonUtils.getLogger(EventSystem::class.java)

    private class Receiver(val module: EventModule) {
        val handlers: List<Method> = handlersOf(module.javaClass)
        val thread: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "events-" + module.javaClass.simpleName).apply { isDaemon = true }
        }

        fun deliver(event: Event) {
            val matching = handlers.filter { it.parameterTypes[0].isInstance(event) }
            if (matching.isEmpty()) return
            thread.execute {
                for (handler in matching) {
                    try {
                        handler.invoke(module, event)
                    } catch (e: InvocationTargetException) {
                        logger.error("${handler.name} failed on ${event.eventName()}", e.targetException)
                    } catch (e: Exception) {
                        logger.error("${handler.name} failed on ${event.eventName()}", e)
                    }
                }
            }
        }
    }

    private val receivers = CopyOnWriteArrayList<Receiver>()
    private val clients = CopyOnWriteArrayList<(Event) -> Unit>()

    /** The handlers of a class and its superclasses; an overridden handler counts once. */
    private fun handlersOf(type: Class<*>): List<Method> {
        val found = LinkedHashMap<String, Method>()
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            for (m in c.declaredMethods) {
                if (m.isAnnotationPresent(ReactToEvent::class.java) && m.parameterCount == 1
                    && Event::class.java.isAssignableFrom(m.parameterTypes[0])) {
                    m.isAccessible = true
                    found.putIfAbsent(m.name + "(" + m.parameterTypes[0].name + ")", m)
                }
            }
            c = c.superclass
        }
        return found.values.toList()
    }

    fun register(module: EventModule) {
        receivers.add(Receiver(module))
    }

    /** A client gets every event that is sent with send(). */
    fun addClient(client: (Event) -> Unit) {
        clients.add(client)
    }

    fun removeClient(client: (Event) -> Unit) {
        clients.remove(client)
    }

    /**
     * To every module's matching handlers and to every connected client but the one it came
     * from, if it came from one.
     */
    @JvmStatic
    @JvmOverloads
    fun send(event: Event, from: ((Event) -> Unit)? = null) {
        sendInternal(event)
        for (client in clients) {
            if (client === from) continue
            try {
                client(event)
            } catch (e: Exception) {
                logger.warn("Could not hand ${event.eventName()} to a client", e)
            }
        }
    }

    /** To the modules only. */
    @JvmStatic
    fun sendInternal(event: Event) {
        for (receiver in receivers) {
            receiver.deliver(event)
        }
    }
}
