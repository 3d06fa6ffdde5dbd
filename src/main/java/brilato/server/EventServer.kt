package brilato.server

import brilato.event.Event
import brilato.event.EventSystem
import brilato.records.Record
import brilato.util.CommonUtils

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage
import org.eclipse.jetty.websocket.api.annotations.WebSocket
import org.eclipse.jetty.websocket.server.WebSocketHandler
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory

/**
 * The event socket: ws://host:8084, beside the face broker (8082) and the audio levels (8083).
 * One JSON event per text message, both ways: `event_name` is the event's simple class name, the
 * other keys are its fields. A client gets every event the program sends.
 */
object EventServer {
    const val PORT = 8084

    private val logger = CommonUtils.getLogger(EventServer::class.java)

    private val eventPackages = listOf("actions", "monitors", "requests", "responses", "senses")

    fun start(): Server {
        val server = Server(PORT)
        server.handler = object : WebSocketHandler() {
            override fun configure(factory: WebSocketServletFactory) {
                factory.register(EventSocket::class.java)
            }
        }
        server.start()
        logger.info("Event server listening on port $PORT")
        return server
    }

    /** The event a client's message names, or null (logged) when it names none or isn't JSON. */
    fun parse(message: String): Event? {
        try {
            val name = Record.mapper.readTree(message).path("event_name").asText()
            val type = eventPackages.firstNotNullOfOrNull { pkg ->
                try {
                    Class.forName("brilato.event.$pkg.$name")
                } catch (e: ClassNotFoundException) {
                    null
                }
            }
            if (type == null || !Event::class.java.isAssignableFrom(type)) {
                logger.warn("Dropped a message with an unknown event_name: '$name'")
                return null
            }
            return Record.mapper.readValue(message, type) as Event
        } catch (e: Exception) {
            logger.warn("Dropped a message that is not a readable event: ${e.message}")
            return null
        }
    }

    @WebSocket
    class EventSocket {
        private lateinit var session: Session
        private val client: (Event) -> Unit = { event -> session.remote.sendStringByFuture(event.toJSON()) }

        @OnWebSocketConnect
        fun onConnect(session: Session) {
            this.session = session
            EventSystem.addClient(client)
        }

        @OnWebSocketMessage
        fun onMessage(message: String) {
            parse(message)?.let { EventSystem.send(it, client) }
        }

        @OnWebSocketClose
        fun onClose(statusCode: Int, reason: String?) {
            EventSystem.removeClient(client)
        }
    }
}
