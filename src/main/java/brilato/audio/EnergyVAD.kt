package brilato.audio

import brilato.util.MedianFilter

import javax.sound.sampled.AudioFormat

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Class that takes in any audiostream as a listener and writes the average energy in dB measured for each frame of audio (10 ms).
 */
class EnergyVAD(private val audioFormat: AudioFormat) : AudioListener {
    /**
     * Bytes per sample: 2 for 16-bit audio.
     */
    private val sampleSize = audioFormat.sampleSizeInBits / 8

    private var inputSamples = DoubleArray(0)
    /**
     * Holds 2048 samples; leftover samples plus each incoming chunk must fit, or arraycopy throws
     * IndexOutOfBoundsException.
     */
    private val frameBuffer = DoubleArray(4096/2)
    private var frameBufferPos = 0
    /**
     * 10 ms of audio: 160 samples at 16000 Hz.
     */
    private val frame = DoubleArray((audioFormat.sampleRate/100).toInt())

    private val powerMedianFilter = MedianFilter(21)

    companion object {
        const val DEFAULT_SPEECH_LEVEL = 30

        // Both fields are shared by every instance, so latestAudioLevel holds whichever instance
        // processed a frame last.
        var globalSpeechLevel = DEFAULT_SPEECH_LEVEL // Shared speech level, can be set from outside
        var latestAudioLevel = ""
    }

    override fun listenAudio(samples: ByteArray) {
        val length = samples.size
        // Reused while the chunk size stays the same and reallocated only when it changes.
        if (this.inputSamples.size != length / sampleSize) {
            this.inputSamples = DoubleArray(length / sampleSize)
        }
        AudioUtil.bytesToDoubles(audioFormat, samples, 0, length, this.inputSamples, 0)
        System.arraycopy(this.inputSamples, 0, this.frameBuffer, this.frameBufferPos, this.inputSamples.size)
        this.frameBufferPos += this.inputSamples.size
        // Example: 200 incoming samples with pos 0 give one 160-sample frame, and the 40 left over
        // are shifted to the front.
        while (this.frameBufferPos >= this.frame.size) {
            System.arraycopy(this.frameBuffer, 0, this.frame, 0, this.frame.size)
            this.frameBufferPos -= this.frame.size
            System.arraycopy(this.frameBuffer, this.frame.size, this.frameBuffer, 0, this.frameBufferPos)
            AudioUtil.scaleDoubles(this.frame, 32767)
            processFrame()
        }
    }

    private fun processFrame() {
        val power = power2(this.frame)

        if (power != 0) { // Only real values (can be 0 if mic not connected or mic brough muted)
            powerMedianFilter.add(power)
        }

        // We skip "start" and "end" instead using 0 and using median filter to filter out spikes
        latestAudioLevel = "0 0 0 ${powerMedianFilter.getMedian()} 0"
    }

    internal fun power2(samples: DoubleArray): Int {
        if (samples.isEmpty()) {
            return 0
        } else {
            var d = 0.0

            // Iterate through each sample
            for (s in samples) {
                val scaled = s / 32767
                d += scaled.pow(2)
            }

            // Calculate root mean square value of all of the samples
            d /= samples.size.toDouble()
            d = sqrt(d)

            // Convert the root mean square value to a level in dB,
            // offset by 50 and clamped to the 0-99 interval.
            val dbValue = 50+(10.0 * log10(d))
            return dbValue.coerceIn(0.0, 99.0).roundToInt()
        }
    }
}
