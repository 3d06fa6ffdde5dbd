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
        val ahead = Location(0.0, 0.0, 2.0).toRotation()
        assertEquals(0.0, ahead.x, 1e-9)
        assertEquals(0.0, ahead.y, 1e-9)
        assertEquals(45.0, Location(1.0, 0.0, 1.0).toRotation().y, 1e-9)
        assertEquals(315.0, Location(-1.0, 0.0, 1.0).toRotation().y, 1e-9)
        assertEquals(180.0, Location(0.0, 0.0, -0.5).toRotation().y, 1e-9)
        // Below the head is positive tilt, above it wraps round to 360 minus the angle.
        assertEquals(45.0, Location(0.0, -1.0, 1.0).toRotation().x, 1e-9)
        assertEquals(350.0, Location(0.0, Math.sin(Math.toRadians(10.0)), Math.cos(Math.toRadians(10.0))).toRotation().x, 1e-9)
    }

    @Test
    fun `rotate and invert undo each other and agree with toRotation`() {
        val point = Location(0.3, -0.4, 1.5)
        val rotation = Rotation(20.0, 45.0, 10.0)
        assertLocation(point, point.rotate(rotation).rotate(rotation.invert()))
        assertLocation(point, point.rotate(rotation.invert()).rotate(rotation))
        assertEquals(-45.0, rotation.invert().y)

        // Straight ahead turned by a point's rotation points at it; the inverse brings it back.
        val length = Math.sqrt(0.3 * 0.3 + 0.4 * 0.4 + 1.5 * 1.5)
        val toPoint = point.toRotation()
        val scaled = Location(0.0, 0.0, length).rotate(toPoint)
        assertLocation(point, scaled)
        assertLocation(Location(0.0, 0.0, length), point.rotate(toPoint.invert()))
    }

    @Test
    fun `subtract gives the location relative to another`() {
        assertLocation(Location(1.0, -1.0, 1.5), Location(1.5, 0.0, 2.0).subtract(Location(0.5, 1.0, 0.5)))
    }
}
