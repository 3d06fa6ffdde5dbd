/*
 * Checks that PropertiesFile writes values to a file and reads them back from the directory that
 * the brilato.root system property names. Before any put, defaults from putDefault answer reads.
 * After put, save writes properties/<name> under that root. A fresh instance with the same name
 * then reads the saved Location, integer and string.
 */
package brilato.util

import brilato.records.Location

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File

class PropertiesFileTest {

    /**
     * This is read when the instance is built, and JUnit builds one instance per test by default,
     * so restoreRoot puts back whatever the property held before that test.
     */
    private val oldRoot: String? = System.getProperty("brilato.root")

    @AfterEach
    fun restoreRoot() {
        if (oldRoot == null) System.clearProperty("brilato.root") else System.setProperty("brilato.root", oldRoot)
    }

    @Test
    fun `values written are read back, defaults answer for missing keys`(@TempDir root: File) {
        System.setProperty("brilato.root", root.path)
        val props = PropertiesFile("test.properties")
        props.putDefault("location", Location(0.0, 0.0, 0.0))
        props.putDefault("speechLevel", 30)
        assertEquals(30, props.getInteger("speechLevel"))
        // A key with neither a value nor a default reads as null.
        assertNull(props.getString("voice"))
        assertEquals(0.0, (props.getRecord("location") as Location).z)

        props.put("location", Location(0.1, 0.2, 0.3))
        props.put("speechLevel", 40)
        props.put("voice", "Anna")
        assertTrue(props.save())
        assertTrue(File(root, "properties/test.properties").exists())

        val read = PropertiesFile("test.properties")
        read.putDefault("location", Location())
        assertEquals(0.3, (read.getRecord("location") as Location).z)
        assertEquals(40, read.getInteger("speechLevel"))
        assertEquals("Anna", read.getString("voice", ""))
        // A key that is neither saved nor defaulted falls back to the default passed to the call.
        assertEquals(1.5, read.getDouble("missing", 1.5))
    }
}
