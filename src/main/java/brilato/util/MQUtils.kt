package brilato.util

import org.zeromq.ZMQ

/**
 * ZeroMQ sockets, all from one context.
 */
object MQUtils {

    /** What a request gives when no reply came in time. */
    const val SOCKET_ERROR = "SOCKET_ERROR"

    /** The subscription that lets every message through. */
    @JvmField
    val acceptAllFilter = ByteArray(0)

    private val context: ZMQ.Context by lazy { ZMQ.context(1) }

    fun getSocket(type: Int): ZMQ.Socket = context.socket(type)

    /**
     * A socket connected to [address]. Receiving waits at most [timeoutMs] milliseconds, and a
     * negative timeout waits for ever.
     */
    fun getConnectedSocket(type: Int, address: String, timeoutMs: Int = -1): ZMQ.Socket {
        val socket = getSocket(type)
        socket.receiveTimeOut = timeoutMs
        socket.connect(address)
        return socket
    }
}
