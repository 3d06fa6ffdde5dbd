/*
 * A static Double-to-Float conversion that Java can call.
 */
package brilato.util

object Converters {

    /**
     * Rounds to the nearest Float; values beyond its range become infinity.
     */
    @JvmStatic
    fun asFloat(d: Double): Float = d.toFloat()
}
