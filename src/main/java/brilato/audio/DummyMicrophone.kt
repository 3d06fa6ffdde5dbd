/*
 * Microphone with no source: start and stop do nothing, and every read returns an empty frame.
 */
package brilato.audio

import brilato.util.CommonUtils

import javax.sound.sampled.AudioFormat

import org.apache.logging.log4j.Logger

/**
 * A microphone that only produces empty frames.
 */
class DummyMicrophone : AbstractMicrophone(AudioDefaults.DEFAULT_AUDIO_FORMAT) {

    override val name = "Dummy"

    override val logger: Logger
        get() = CommonUtils.getLogger(DummyMicrophone::class.java)

    override val audioFormat: AudioFormat
        get() = AudioDefaults.DEFAULT_AUDIO_FORMAT

    override fun readSource(): ByteArray {
        // The base loop still passes each empty frame to the listeners and logs only the first one
        // in a run.
        return ByteArray(0)
    }

    override fun startSource() {}

    override fun stopSource() {}

}
