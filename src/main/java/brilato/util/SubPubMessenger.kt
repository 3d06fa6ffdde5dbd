package brilato.util

import java.nio.charset.StandardCharsets

import org.zeromq.ZMQ

/**
 * Requests and replies over publish/subscribe: a request is published on [outputSocket], and its
 * reply comes in on [inputSocket], which subscribes to [topics] (the reply kinds).
 */
class SubPubMessenger(private val inputSocket: ZMQ.Socket, val outputSocket: ZMQ.Socket, topics: List<ByteArray>) {

    init {
        topics.forEach { inputSocket.subscribe(it) }
    }

    /**
     * Sends the message and waits for the reply, at most the input socket's receive timeout.
     * Replies that came late for earlier requests are dropped first.
     *
     * @return the reply, or [MQUtils.SOCKET_ERROR] when none came in time
     */
    @Synchronized
    fun request(message: String): String {
        while (inputSocket.recv(ZMQ.NOBLOCK) != null) {
            // a late reply to an earlier request
        }
        outputSocket.send(message)
        return inputSocket.recvStr(StandardCharsets.UTF_8) ?: MQUtils.SOCKET_ERROR
    }
}
