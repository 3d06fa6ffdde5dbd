/*
 * Runs the microphone side of the program as a singleton event module. On first use it picks a
 * microphone: the system default capture line in virtual mode, or otherwise the device AudioCore
 * reports over ZeroMQ, with a dummy device when AudioCore does not answer. Config actions change
 * the device, location or speech level, save them to a properties file and notify registered
 * listeners, and request events get the current state back. A background thread reads Refresh
 * broadcasts from AudioCore and swaps the device when it differs. Every outgoing event is rebuilt
 * from the shared MicrophoneState.
 */
package brilato.audio

import brilato.event.EventModule
import brilato.event.EventSystem
import brilato.event.ReactToEvent
import brilato.event.actions.ActionConfigMicrophones
import brilato.event.monitors.MonitorConfigMicrophones
import brilato.event.requests.RequestMicrophones
import brilato.event.responses.ResponseMicrophones
import brilato.event.senses.SenseMicrophones
import brilato.records.Location
import brilato.server.MicrophonesChangedListener
import brilato.util.CommonUtils
import brilato.util.FurhatUtil
import brilato.util.MQUtils
import brilato.util.PropertiesFile
import brilato.util.SubPubMessenger

import java.net.BindException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CopyOnWriteArrayList

import javax.sound.sampled.AudioSystem

import kotlin.system.exitProcess

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.websocket.server.WebSocketHandler
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory
import org.zeromq.ZMQ

object MicrophoneModule : EventModule() {

    private val logger = CommonUtils.getLogger(MicrophoneModule::class.java)

    /**
     * Port of the audio level WebSocket server started in init(); the same number is reported as
     * vadPort in every ResponseMicrophones event.
     */
    private val audioLevelServerPort = 8083

    private const val PROP_MICROPHONES = "microphones"
    private const val PROP_SPEECH_LEVEL = "speechLevel"
    private const val PROP_LOCATION = "location"

    /**
     * A copy-on-write list lets addMicrophonesChangedListener run while another thread is
     * notifying listeners.
     */
    private val microphonesChangedListeners = CopyOnWriteArrayList<MicrophonesChangedListener>()

    private val responseMicBuilder = ResponseMicrophones.Builder()

    /**
     * Used for request/reply with AudioCore, subscribing on localhost port 5575 and publishing on
     * 5576. It is given the byte forms of the message kinds it exchanges; Refresh is not among
     * them, and Refresh broadcasts are read by the separate socket in MicrophonesRefreshListener.
     */
    private val audioCoreMessenger by lazy {
        SubPubMessenger(
            MQUtils.getConnectedSocket(ZMQ.SUB, "tcp://localhost:5575", 500),
            MQUtils.getConnectedSocket(ZMQ.PUB, "tcp://localhost:5576", 500),
            listOf(
                AudioCoreMessages.GetDevices.byteArray,
                AudioCoreMessages.GetNumberOfChannels.byteArray,
                AudioCoreMessages.GetCurrentDevice.byteArray,
                AudioCoreMessages.SetCurrentDevice.byteArray,
                AudioCoreMessages.Pong.byteArray
            )
        )
    }


    /**
     * Location and speech level get defaults here; both are read back below through getRecord and
     * getInteger.
     */
    private val props by lazy {
        PropertiesFile("microphone.properties").apply {
            putDefault(PROP_LOCATION, ResponseMicrophones.microphoneLocation)
            putDefault(PROP_SPEECH_LEVEL, EnergyVAD.DEFAULT_SPEECH_LEVEL)
        }
    }

    /**
     * Built on first access, which happens in the init block through microphone. Virtual mode
     * opens the system default capture line in the default format and exits the process if none
     * can be opened. Otherwise AudioCore is pinged and then asked for the current device, its
     * channel count and the device list.
     */
    private val microphoneState by lazy {
        val firstMicrophone: AbstractMicrophone
        val microphones: List<String>
        if (FurhatUtil.isVirtual()) {
            logger.info("Loading system default microphone")
            val line = try {
                AudioSystem.getTargetDataLine(AudioDefaults.DEFAULT_AUDIO_FORMAT)
            } catch (e: Exception) {
                logger.error("Can't find any microphones. Shutting down...")
                exitProcess(1)
            }
            firstMicrophone = SDKMicrophone(line, AudioDefaults.DEFAULT_AUDIO_FORMAT)
            microphones = listOf("Default")
        } else {
            val pongReceived = pingAudioCore(5)
            // Replies are split on '|' and field 0 is skipped, so a reply whose fields are a
            // header, "Mic:1" and "2" gives device "Mic:1" with 2 channels.
            val microphoneNameReply = audioCoreMessenger.request(AudioCoreMessages.GetCurrentDevice.message).split("|")
            val numChannelsReply = audioCoreMessenger.request(AudioCoreMessages.GetNumberOfChannels.message).split("|")
            val getDevicesReply = audioCoreMessenger.request(AudioCoreMessages.GetDevices.message)

            // Any missing or short reply falls back to a DummyMicrophone with no listed devices,
            // so the module still starts without AudioCore.
            if (!pongReceived || microphoneNameReply.size < 2 || numChannelsReply.size < 2 || getDevicesReply == MQUtils.SOCKET_ERROR) {
                logger.warn("Failed to communicate with AudioCore, setting up dummy device")
                return@lazy MicrophoneState(
                    DummyMicrophone(),
                    listOf(),
                    props.getRecord(PROP_LOCATION) as Location
                )
            }

            firstMicrophone = EmbeddedMicrophone(microphoneNameReply[1], numChannelsReply[1].toInt())
            // The device list is every field after the first.
            microphones = getDevicesReply.split("|").drop(1)
        }

        MicrophoneState(firstMicrophone, microphones, props.getRecord(PROP_LOCATION) as Location)
    }

    /**
     * Null in virtual mode, where no refresh thread is started.
     */
    val microphoneRefreshListenerThread: Thread?

    val microphone
        get() = microphoneState.current


    private val responseMicrophoneEvent: ResponseMicrophones
        get() {
            // This one shared builder is refilled from the current state on every read, under its
            // lock, since the refresh thread and the event thread both read this.
            synchronized(responseMicBuilder) {
                responseMicBuilder
                    .availableDevices(microphoneState.prettyNames)
                    .microphone(microphoneState.prettyCurrentName)
                    .speechLevel(EnergyVAD.globalSpeechLevel)
                    .vadPort(audioLevelServerPort)
                    .location(microphoneState.location)
                return responseMicBuilder.buildEvent()
            }
        }


    /**
     * A new builder on each read, preloaded with the current state, so callers can add save and
     * notify fields to it.
     */
    private val monitorConfigMicrophonesBuilder: MonitorConfigMicrophones.Builder
        get() {
            return MonitorConfigMicrophones.Builder().state(responseMicrophoneEvent)
        }

    /**
     * The refresh thread starts first and may reach microphoneState at the same time; Kotlin's
     * default lazy is synchronized, so both threads get one instance. microphone then forces the
     * AudioCore handshake before start(), and the VAD level is applied before listeners and the
     * monitor first hear the state.
     */
    init {
        microphoneRefreshListenerThread = if (!FurhatUtil.isVirtual()) Thread(MicrophonesRefreshListener()).apply { start() } else null
        microphone.start()
        updateVADParameters()
        callListeners(responseMicrophoneEvent)
        EventSystem.send(monitorConfigMicrophonesBuilder.buildEvent())
    }

    /**
     * Sends Ping until Pong comes back or the counter reaches maxPings, so up to maxPings + 1
     * requests go out. It returns true only if Pong arrived while pingCount was below maxPings.
     * With 5, a Pong on the first reply returns true, while five misses leave pingCount at 5 and
     * return false. maxPings 0 always returns false.
     */
    internal fun pingAudioCore(maxPings: Int): Boolean {
        var pingCount = 0
        while (audioCoreMessenger.request(AudioCoreMessages.Ping.message) != AudioCoreMessages.Pong.message && pingCount < maxPings) pingCount++
        return pingCount != maxPings
    }

    private fun callListeners(event: ResponseMicrophones?) {
        // Only do a forEach on a copy of microphonesChangedListeners so we don't get concurrent modification exception
        // if the body of the listener results in the removal of itself or another listener.
        val listenerList = mutableListOf<MicrophonesChangedListener>()
        microphonesChangedListeners.forEach { listenerList.add(it) }
        listenerList.forEach { it.microphonesChanged(event) }
    }

    /**
     * Starts a Jetty server on audioLevelServerPort with AudioLevelTransmitter registered as its
     * WebSocket class. Start failures are only logged, so the module keeps running without audio
     * level streaming; a BindException gets its own message naming the port.
     */
    override fun init() {
        val audioLevelServer = Server(audioLevelServerPort)
        audioLevelServer.handler = object : WebSocketHandler() {
            override fun configure(factory: WebSocketServletFactory) {
                factory.register(AudioLevelTransmitter::class.java)
            }
        }
        try {
            audioLevelServer.start()
        } catch (bind: BindException) {
            logger.error("Unable to start the audio level transmitter on port $audioLevelServerPort. Please ensure no other instances of the software are running or release this port.")
        } catch (e: Exception) {
            logger.error("Could not start audio level server", e)
        }
    }

    /**
     * change records whether listeners must hear a new state, while the monitor event is sent on
     * every call.
     */
    @ReactToEvent
    private fun reactToActionConfigMicrophones(configMicrophones: ActionConfigMicrophones) {
        var change = false
        if (!FurhatUtil.isVirtual()) {
            // If a refresh is requested, ask AudioCore for one
            if (configMicrophones.refresh) {
                // Not awaited here; the answer is a Refresh broadcast handled by
                // MicrophonesRefreshListener on its own thread.
                audioCoreMessenger.outputSocket.send(AudioCoreMessages.Refresh.message)
            }
            val requestedMicrophone = configMicrophones.microphone
            if (requestedMicrophone != null) {
                // A reply with a header, a name and a channel count becomes [name, channels] after
                // drop(1); fewer than two fields means the switch failed.
                val response =
                    audioCoreMessenger.request(AudioCoreMessages.SetCurrentDevice.message + "|$requestedMicrophone").split('|')
                        .drop(1)
                logger.debug("Response to set microphone = $response")
                if (response.size < 2) {
                    logger.warn("Set $requestedMicrophone failed. Response from AudioCore ($response)")
                } else {
                    // Same name and channel count leave the running microphone alone. Otherwise
                    // the MicrophoneState setter stops the old microphone and clears its listeners
                    // before the new one is stored.
                    if (response[0] == microphoneState.currentName && response[1].toInt() == microphoneState.channels) {
                        logger.debug("Microphone unchanged")
                    } else {
                        change = true
                        microphoneState.current = EmbeddedMicrophone(response[0], response[1].toInt())
                        // The requested name is what gets persisted, not the name in AudioCore's
                        // reply.
                        props.update(PROP_MICROPHONES, requestedMicrophone)
                    }
                }
                // Runs whenever a microphone was requested, including after a failed or unchanged
                // switch.
                microphone.start()
            }
        }

        configMicrophones.location?.let { location ->
            change = true
            microphoneState.location = location
            props.put(PROP_LOCATION, location)
        }

        configMicrophones.speechLevel?.let { speechLevel ->
            change = true
            // Stored as an Int and read back by updateVADParameters, which pushes it into
            // EnergyVAD.globalSpeechLevel.
            props.put(PROP_SPEECH_LEVEL, speechLevel.toInt())
            updateVADParameters()
        }

        if (change) {callListeners(responseMicrophoneEvent)}
        // Props are saved on every action, and the outcome is reported as successfulSave.
        EventSystem.send(monitorConfigMicrophonesBuilder
            .successfulSave(props.save())
            .notifyInterface(configMicrophones.notifyInterface)
            .buildEvent()
        )
    }

    @ReactToEvent
    private fun reactToRequestMicrophones(ev: RequestMicrophones) {
        EventSystem.send(responseMicrophoneEvent)
    }

    private fun updateVADParameters() {
        EnergyVAD.globalSpeechLevel = props.getInteger(PROP_SPEECH_LEVEL)
    }


    /**
     * The new listener is told the current state at once, so it needs no separate request.
     */
    fun addMicrophonesChangedListener(listener: MicrophonesChangedListener) {
        microphonesChangedListeners.add(listener)
        // Immediately inform about the microphone
        listener.microphonesChanged(responseMicrophoneEvent)
    }

    /**
     * Holds its own SUB socket on port 5575, separate from audioCoreMessenger, which is subscribed
     * only to Refresh.
     */
    class MicrophonesRefreshListener(val inputSocket: ZMQ.Socket = MQUtils.getConnectedSocket(ZMQ.SUB, "tcp://localhost:5575")) : Runnable {
        override fun run() {
            inputSocket.subscribe(AudioCoreMessages.Refresh.byteArray)

            while (true) {
                try {
                    // After drop(1) the fields are [current name, channels, device names...]. For
                    // example, fields header, "A:1", "2", "A:1", "B:1" set all to ["A:1", "B:1"]
                    // and the current device to "A:1" with 2 channels. Fewer than three fields are
                    // skipped.
                    val response = inputSocket.recvStr(StandardCharsets.UTF_8).split("|").drop(1)
                    if (response.size < 3) {
                        logger.warn("Unable to refresh -> bad response from AudioCore ($response)")
                        continue
                    }
                    microphoneState.all = response.subList(2, response.size)

                    askAudioCoreToSetMicrophone(response[0], response[1].toInt())
                } catch (e: Exception) {
                    logger.error("*Microphone refresh listener died... :(", e)
                    return
                }
            }
        }

        /**
         * Replaces and restarts the microphone only when the name or channel count differs, and
         * notifies listeners only then. A SenseMicrophones event with the current state is sent
         * either way.
         */
        private fun askAudioCoreToSetMicrophone(microphoneName: String, numChannels: Int) {

            if (microphone.name != microphoneName || microphone.audioFormat.channels != numChannels) {
                microphoneState.current = EmbeddedMicrophone(microphoneName, numChannels)
                microphone.start()
                callListeners(responseMicrophoneEvent)
            }
            EventSystem.send(
                SenseMicrophones.Builder()
                    .state(responseMicrophoneEvent)
                    .buildEvent()
            )
        }
    }
}
