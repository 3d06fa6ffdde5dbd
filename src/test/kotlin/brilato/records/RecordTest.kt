/*
 * Checks Record's colon-separated path keys, the nesting of dotted Properties keys, and a
 * Transcription's JSON round trip with trimming of its closing silence.
 */
package brilato.records

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import java.util.Properties

class RecordTest {

    @Test
    fun `path keys make and read levels`() {
        val record = Record()
        // A path key creates the level tilt holding rollScale, as the check through getRecord
        // shows.
        record.put("tilt:rollScale", 2.0)
        record.put("name", "neck")
        assertEquals(2.0, record.getDouble("tilt:rollScale"))
        assertTrue(record.getRecord("tilt")!!.has("rollScale"))
        assertEquals("neck", record.getString("name"))
        // A missing leaf under an existing level gives null.
        assertNull(record.getDouble("tilt:missing"))
        record.remove("tilt:rollScale")
        assertFalse(record.has("tilt:rollScale"))
    }

    @Test
    fun `fromProperties nests dotted keys`() {
        val properties = Properties()
        properties.setProperty("tilt.rollScale", "0.5")
        properties.setProperty("pan.reset", "true")
        val record = Record.fromProperties(properties)
        assertEquals(0.5, record.getDouble("tilt:rollScale"))
        assertTrue(record.getBoolean("pan:reset", false))
        // Dotted keys are only nested and do not also remain as flat keys.
        assertFalse(record.has("tilt.rollScale"))
    }

    @Test
    fun `a transcription goes to JSON and back, and trims its trailing silence`() {
        val transcription = Transcription()
        // The segments run from 0 to 0.2, 0.2 to 0.4 and 0.4 to 1.0 seconds, so length() is 1000
        // ms. Only the first one carries a word.
        transcription.add("AU", "hello", 0.0f, 0.2f)
        transcription.add("S", null, 0.2f, 0.4f)
        transcription.add("_s", null, 0.4f, 1.0f)
        val back = GenericRecord.fromJSON(transcription.toJSON(), Transcription::class.java) as Transcription
        assertEquals(listOf("hello"), back.words)
        assertEquals(1000, back.length())
        // Trimming removes the closing _s segment, 1.0 - 0.4 = 0.6 s, and returns that amount,
        // which leaves 400 ms.
        assertEquals(0.6f, back.trimSilence(), 1e-6f)
        assertEquals(400, back.length())
    }
}
