package brilato.audio

import brilato.util.CommonUtils
import org.apache.logging.log4j.Logger
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.TargetDataLine

/**
 * Microphone that reads audio from a [TargetDataLine].
 * @param audioInputLine The line to read audio from
 * @param audioFormat The format on which the input will be produced
 */
class SDKMicrophone(private val audioInputLine: TargetDataLine, audioFormat: AudioFormat) : AbstractMicrophone(audioFormat) {

    override val name = "Default"

    override val logger: Logger = CommonUtils.getLogger(SDKMicrophone::class.java)

    override val audioFormat: AudioFormat
        get() = audioInputLine.format

    override fun readSource(): ByteArray {
        // With 16000 Hz and 2-byte frames this is 16000 * 2 / 100 = 320 bytes per read.
        val bufferSize = audioFormat.sampleRate * audioFormat.frameSize / 100 // 10ms buffer
        val frame = ByteArray(bufferSize.toInt())
        val bytesRead = audioInputLine.read(frame, 0, bufferSize.toInt())
        // A short read is trimmed so callers only get the bytes actually read.
        if (bytesRead < frame.size) {
            return frame.copyOfRange(0, bytesRead)
        }
        return if (bytesRead < 0) ByteArray(0) else frame
    }

    override fun startSource() {
        try {
            // The line is opened with streamAudioFormat and a 50 ms buffer, e.g. 16000 * 2 / 20 =
            // 1600 bytes.
            audioInputLine.open(streamAudioFormat, (streamAudioFormat.sampleRate * streamAudioFormat.frameSize / 20).toInt())
            audioInputLine.start()
        } catch (e: LineUnavailableException) {
            logger.error("SDK Microphone could not be started, Line Unavailable.")
            // Ends the run loop at once, so nothing reads from the unopened line.
            contRunning = false
        }
    }

    override fun stopSource() {
        audioInputLine.close()
    }

}
