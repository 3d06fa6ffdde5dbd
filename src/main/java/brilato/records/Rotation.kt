package brilato.records

/**
 * A head rotation in degrees: x is tilt (positive looks down), y is pan (positive looks to the
 * robot's left) and z is roll. See [Location.rotate] for how it turns a point.
 */
class Rotation(@JvmField var x: Double = 0.0, @JvmField var y: Double = 0.0, @JvmField var z: Double = 0.0) : Record() {

    /**
     * Set on an inverted rotation, whose turns apply in the reverse order. It is not part of the
     * JSON.
     */
    @Transient
    internal var inverse = false

    /** The rotation that undoes this one: every angle negated. */
    fun invert(): Rotation = Rotation(-x, -y, -z).also { it.inverse = !inverse }
}
