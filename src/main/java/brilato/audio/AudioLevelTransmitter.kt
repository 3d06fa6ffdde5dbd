/*
 * Serves audio levels over a Jetty websocket. Once a client connects, a coroutine sends it the
 * latest level string from EnergyVAD every 50 ms. The close and error callbacks clear the running
 * flag, which ends the loop at its next check. An IOException or WebSocketException while sending
 * also ends it.
 */
package brilato.audio

import brilato.util.CommonUtils

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.logging.log4j.Logger
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.WebSocketException
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError
import org.eclipse.jetty.websocket.api.annotations.WebSocket

@WebSocket
class AudioLevelTransmitter {

    private lateinit var userSession : Session
    /**
     * Starts true, so the loop runs as soon as onConnect launches it and keeps running until a
     * close or error event.
     */
    private var running = true

    @OnWebSocketClose
    fun onClose(statusCode: Int, reason: String) {
        running = false
    }

    @OnWebSocketError
    fun onError(t: Throwable) {
        running = false
    }

    @OnWebSocketConnect
    fun onConnect(session : Session) {
        this.userSession = session

        // Coroutine to send audio updates
        GlobalScope.launch {
            try {
                while (running) {
                    delay(audioUpdateTime)
                    withContext(Dispatchers.IO) {
                        // Skips sending while EnergyVAD has not produced any level yet.
                        if (EnergyVAD.latestAudioLevel.isNotBlank())
                            userSession.remote?.sendString(EnergyVAD.latestAudioLevel)
                    }
                }
            } catch (e : IOException) {
                logger.warn("IOException in sending audio level", e)
            } catch (e : WebSocketException) {
                // The socket is gone; stop sending
            }
        }
    }

    companion object {
        /**
         * Delay between sends in milliseconds, so about 20 updates per second.
         */
        private const val audioUpdateTime = 50L
        internal val logger: Logger = CommonUtils.getLogger(AudioLevelTransmitter::class.java)
    }
}
