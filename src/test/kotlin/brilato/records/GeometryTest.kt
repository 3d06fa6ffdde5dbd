package brilato.records

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GeometryTest {

    private fun assertLocation(expected: Location, actual: Location) {
        assertEquals(expected.x, actual.x, 1e-9)
        assertEquals(expected.y, actual.y, 1e-9)
        assertEquals(expected.z, actual.z, 1e-9)
    }

    @Test
    fun `toRotation gives tilt and pan in degrees from 0 to 360`() {
        assertEquals(45.0, Location(1.0, 0.0, 1.0).toRotation().y, 1e-9)
        // To the right wraps round to 360 minus the angle; below the head is positive tilt.
        assertEquals(315.0, Location(-1.0, 0.0, 1.0).toRotation().y, 1e-9)
        assertEquals(45.0, Location(0.0, -1.0, 1.0).toRotation().x, 1e-9)
    }

    @Test
    fun `rotate and invert undo each other and agree with toRotation`() {
        val point = Location(0.3, -0.4, 1.5)
        val rotation = Rotation(20.0, 45.0, 10.0)
        assertLocation(point, point.rotate(rotation).rotate(rotation.invert()))

        // Straight ahead turned by a point's rotation points at it.
        val length = Math.sqrt(0.3 * 0.3 + 0.4 * 0.4 + 1.5 * 1.5)
        assertLocation(point, Location(0.0, 0.0, length).rotate(point.toRotation()))
    }
}
