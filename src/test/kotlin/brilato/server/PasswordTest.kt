/*
 * Points brilato.root at a temporary folder and checks that only the empty password is accepted
 * before any is set, and that the saved password file does not hold the new password as typed.
 */
package brilato.server

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File

class PasswordTest {

    @Test
    fun `only the empty password until one is set, which is not stored as it is`(@TempDir dir: File) {
        // setProperty returns the previous value. The finally block restores it, or clears the
        // property if none was set, so later tests see the original root.
        val oldRoot = System.setProperty("brilato.root", dir.path)
        try {
            assertTrue(Password.isCorrect(""))
            assertFalse(Password.isCorrect("secret"))

            Password.change("secret")

            assertFalse(File(dir, "properties/password").readText().contains("secret"))
        } finally {
            if (oldRoot == null) System.clearProperty("brilato.root") else System.setProperty("brilato.root", oldRoot)
        }
    }
}
