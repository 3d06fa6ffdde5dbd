/*
 * Checks that SubPubMessenger.request gives MQUtils.SOCKET_ERROR when no reply arrives. Both
 * sockets connect to ports found free, so nothing answers. The call must take at least 250 ms, a
 * margin under the 300 passed to getConnectedSocket.
 */
package brilato.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.net.ServerSocket

import org.zeromq.ZMQ

/**
 * Needs the jzmq native library (Debian's libzmq-jni) on java.library.path.
 */
class SubPubMessengerTest {

    /**
     * The system picks an unused port, and closing the socket frees it again, so nothing is bound
     * there when the messenger connects.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun `a request nobody answers gives SOCKET_ERROR after the receive timeout`() {
        val messenger = SubPubMessenger(
            MQUtils.getConnectedSocket(ZMQ.SUB, "tcp://localhost:${freePort()}", 300),
            MQUtils.getConnectedSocket(ZMQ.PUB, "tcp://localhost:${freePort()}", 300),
            listOf("pong".toByteArray())
        )
        val started = System.currentTimeMillis()
        assertEquals(MQUtils.SOCKET_ERROR, messenger.request("ping"))
        assertTrue(System.currentTimeMillis() - started >= 250)
    }
}
