package brilato.util

import java.util.Random

import kotlin.math.PI
import kotlin.math.exp

/**
 * A first-order low-pass (infinite impulse response) filter run over random input: each call of
 * nextValue() is one step of [STEP_RATE] per second, as the face is updated.
 *
 * @param alpha how far each step moves towards the input, from 0 (not at all) to 1 (all the way)
 * @param input the next input value
 */
class IIRFilter(private val alpha: Double, private var value: Double, private val input: () -> Double) {

    fun nextValue(): Double {
        value += alpha * (input() - value)
        return value
    }

    companion object {
        /** Steps per second: the face is updated every 20 ms. */
        const val STEP_RATE = 50.0

        /**
         * Smooth random values within [range] of [adjust]: a new random target is drawn about
         * [freq] times a second (Hz), and the output follows it through a low pass with that
         * cut-off. As a weighted mean of targets, the output never leaves the range.
         */
        @JvmStatic
        fun newLowPassFilter(freq: Double, range: Double, adjust: Double): IIRFilter {
            val random = Random()
            val stepsPerTarget = maxOf(1, (STEP_RATE / freq).toInt())
            var step = 0
            var target = adjust
            return IIRFilter(1 - exp(-2 * PI * freq / STEP_RATE), adjust) {
                if (step++ % stepsPerTarget == 0) {
                    target = adjust + (random.nextDouble() * 2 - 1) * range
                }
                target
            }
        }
    }
}
