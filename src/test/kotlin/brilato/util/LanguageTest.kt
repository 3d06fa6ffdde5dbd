/*
 * Checks how Language parses codes and compares dialects: a known code gives the matching
 * constant, other well-formed codes and the empty string keep their code, and codes of one
 * language with different regions count as equal.
 */
package brilato.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LanguageTest {

    @Test
    fun `a known code in any case is the constant, other well-formed codes and the empty one are kept, bad ones throw`() {
        assertEquals(Language.ENGLISH_US, Language("en-us"))
        assertEquals("cmn-hant-tw", Language("cmn-hant-tw").code)
        assertEquals("", Language("").code)
        // The underscore form is rejected with BadLanguageException; the hyphen form is the one
        // these cases accept.
        assertThrows<BadLanguageException> { Language("en_US") }
    }

    @Test
    fun `dialects of one language`() {
        assertTrue(Language.ENGLISH_GB.equalsIgnoreDialect(Language.ENGLISH_US))
        assertFalse(Language.ENGLISH_GB.equalsIgnoreDialect(Language.GERMAN))
    }
}
