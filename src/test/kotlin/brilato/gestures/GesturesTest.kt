package brilato.gestures

import brilato.modules.face.Trajectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GesturesTest {

    @Test
    fun blinkClosesAndReopensTheEyes() {
        assertTrue(Gestures.getGestureNames().containsAll(listOf("Blink", "Smile", "Nod")))
        val blink = Gestures.getByName("Blink")
        assertEquals(setOf("BLINK_LEFT", "BLINK_RIGHT"), blink.paramNames)

        // Sampled as GestureHandler does: 50 steps per second from the current value 0.
        val trajectory = Trajectory("BLINK_LEFT", blink, 0f, 50, Trajectory.Function.SMOOTH)
        assertEquals(10, trajectory.size())
        assertEquals(1f, trajectory.values[3], 1e-6f)
        assertEquals(0f, trajectory.values.last(), 1e-6f)
    }

    @Test
    fun nodMovesTheNeckDownAndBack() {
        val nod = Trajectory("NECK_TILT", Gestures.getByName("Nod"), 0f, 50, Trajectory.Function.SMOOTH)
        assertEquals(10f, nod.values.maxOrNull()!!, 1e-4f)
        assertEquals(0f, nod.values.last(), 1e-6f)
    }
}
