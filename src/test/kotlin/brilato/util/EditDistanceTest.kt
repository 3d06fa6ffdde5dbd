/*
 * Checks how EditDistance's mapP2toP1 maps each index of the second word array to an index of the
 * first after aligning them, including the case where insertion cost is overridden.
 */
package brilato.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EditDistanceTest {

    @Test
    fun `marks map to the word before them, words to their match`() {
        val spoken = arrayOf("hello", "world", "again")
        val text = arrayOf("/start/", "Hello", "world", "/m/", "again")
        val distance = object : EditDistance(spoken, text) {
            // Words starting with a slash cost nothing to insert, so marks align for free next to
            // the spoken words.
            override fun insertionCost(w: String): Float = if (w.startsWith("/")) 0f else 1f
        }
        // /start/ comes before any spoken word and maps to -1; /m/ at index 3 maps to 1, the world
        // before it.
        assertEquals(-1, distance.mapP2toP1(0))
        assertEquals(0, distance.mapP2toP1(1))
        assertEquals(1, distance.mapP2toP1(2))
        assertEquals(1, distance.mapP2toP1(3))
        assertEquals(2, distance.mapP2toP1(4))
    }

    @Test
    fun `a replaced word keeps its place, an extra one follows the word before`() {
        val distance = EditDistance(arrayOf("one", "two", "three"), arrayOf("one", "too", "three", "four"))
        // too replaces two and keeps index 1; the extra four maps to 2, the three before it.
        assertEquals(1, distance.mapP2toP1(1))
        assertEquals(2, distance.mapP2toP1(2))
        assertEquals(2, distance.mapP2toP1(3))
    }
}
