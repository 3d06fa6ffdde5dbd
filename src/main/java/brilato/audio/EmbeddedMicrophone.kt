/*
 * Receives audio frames from a ZeroMQ subscriber socket and hands them to the base run loop for
 * the listeners. The stream has the given channel count, the default rate and 16-bit signed
 * little-endian samples.
 */
package brilato.audio

import brilato.util.CommonUtils
import brilato.util.MQUtils

import javax.sound.sampled.AudioFormat

import org.apache.logging.log4j.Logger
import org.zeromq.ZMQ

/**
 * This class reads from the embedded microphone interface and write them to the
 * listener list.
 */
class EmbeddedMicrophone(override val name : String, numChannels: Int) : AbstractMicrophone(AudioFormat(AudioDefaults.SAMPLE_RATE, AudioDefaults.SAMPLE_SIZE_IN_BITS, numChannels, true, false)) {

    override val logger: Logger = CommonUtils.getLogger(EmbeddedMicrophone::class.java)

    private val subSocket = MQUtils.getSocket(ZMQ.SUB)

    override val audioFormat: AudioFormat
        get() = streamAudioFormat

    override fun readSource(): ByteArray {
        // With the 500 ms timeout, recv gives null when no frame arrives. That null becomes an
        // empty frame, so the loop can check its stop flag again.
        return subSocket.recv() ?: ByteArray(0)
    }

    override fun startSource() {
        subSocket.receiveTimeOut = 500
        subSocket.subscribe(MQUtils.acceptAllFilter)
        subSocket.connect("tcp://localhost:5578")
    }

    override fun stopSource() {
        subSocket.close()
    }
}
