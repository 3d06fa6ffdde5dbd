package brilato.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LanguageTest {

    @Test
    fun `known codes in any case are the constants`() {
        assertEquals("en-US", Language.ENGLISH_US.code)
        assertEquals(Language.ENGLISH_US, Language("en-us"))
        assertEquals("sv-SE", Language("SV-se").code)
        assertEquals(Language.SWEDISH_GOB, Language(Language.SWEDISH_GOB.code))
        assertTrue(Language.getCodes().contains("en-GB"))
        assertEquals(132, Language.getCodes().size)
    }

    @Test
    fun `other well-formed codes and the empty code are kept, bad ones throw`() {
        assertEquals("cmn-hant-tw", Language("cmn-hant-tw").code)
        assertEquals("", Language("").code)
        assertThrows<BadLanguageException> { Language("en_US") }
        assertThrows<BadLanguageException> { Language("en-GB-WLS") }
    }

    @Test
    fun `dialects of one language`() {
        assertTrue(Language.ENGLISH_GB.equalsIgnoreDialect(Language.ENGLISH_US))
        assertTrue(Language.SWEDISH_SKA.equalsIgnoreDialect(Language.SWEDISH))
        assertFalse(Language.ENGLISH_GB.equalsIgnoreDialect(Language.GERMAN))
    }
}
