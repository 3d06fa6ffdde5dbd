package brilato.records

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * A point in metres in the robot's frame: x to the robot's left, y up, z straight ahead (so
 * (0, 0, 2) is two metres in front of the face).
 */
class Location(@JvmField var x: Double = 0.0, @JvmField var y: Double = 0.0, @JvmField var z: Double = 0.0) : Record() {

    fun subtract(other: Location): Location = Location(x - other.x, y - other.y, z - other.z)

    /**
     * The head rotation that looks at this point, in degrees from 0 to 360 (tilt positive
     * downwards, pan positive to the left, no roll). For example (1, 0, 1) gives pan 45 and
     * (1, 0, -1) gives pan 315; callers map angles above 180 to the negative side.
     */
    fun toRotation(): Rotation = Rotation(
        positiveDegrees(atan2(-y, hypot(x, z))),
        positiveDegrees(atan2(x, z)),
        0.0
    )

    /**
     * Turns this point the way a head posed by [r] turns: roll, then tilt, then pan, so that
     * (0, 0, 1) rotated by p.toRotation() points at p. An inverted rotation takes the turns back in
     * the reverse order, undoing the original exactly.
     */
    fun rotate(r: Rotation): Location {
        val turns = listOf<(Location) -> Location>({ it.roll(r.z) }, { it.tilt(r.x) }, { it.pan(r.y) })
        return (if (r.inverse) turns.reversed() else turns).fold(this) { location, turn -> turn(location) }
    }

    private fun tilt(degrees: Double): Location {
        val a = Math.toRadians(degrees)
        return Location(x, y * cos(a) - z * sin(a), y * sin(a) + z * cos(a))
    }

    private fun pan(degrees: Double): Location {
        val a = Math.toRadians(degrees)
        return Location(x * cos(a) + z * sin(a), y, z * cos(a) - x * sin(a))
    }

    private fun roll(degrees: Double): Location {
        val a = Math.toRadians(degrees)
        return Location(x * cos(a) - y * sin(a), x * sin(a) + y * cos(a), z)
    }

    private fun positiveDegrees(radians: Double): Double = (Math.toDegrees(radians) + 360.0) % 360.0
}
