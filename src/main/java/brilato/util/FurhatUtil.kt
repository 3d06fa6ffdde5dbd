package brilato.util

import java.io.File

/**
 * The settings of a run, read from system properties:
 * - brilato.root: the one folder for what the program reads and writes at run time
 *   (properties/, models/, logs/, voice_usage/, the speech cache); default: the working directory
 * - brilato.virtual: false for robot mode; default true
 * - brilato.library: the folder the face renderer is launched from; default: library/ under the root
 */
object FurhatUtil {

    @JvmStatic
    fun getRootDir(): File = File(System.getProperty("brilato.root", System.getProperty("user.dir")))

    @JvmStatic
    fun getRootDir(sub: String): File = File(getRootDir(), sub)

    @JvmStatic
    fun isVirtual(): Boolean = System.getProperty("brilato.virtual", "true").toBoolean()

    @JvmField
    val LIBRARY: String = System.getProperty("brilato.library", getRootDir("library").path)
}
