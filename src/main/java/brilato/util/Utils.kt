package brilato.util

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Properties

/**
 * Text files in UTF-8.
 */
object Utils {

    @JvmStatic
    @Throws(IOException::class)
    fun writeTextFile(file: File, text: String) = file.writeText(text)

    @JvmStatic
    @Throws(IOException::class)
    fun readString(file: File): String = file.readText()

    /**
     * Reads the whole stream and closes it. A null stream (a missing resource) is a missing file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readString(stream: InputStream?): String =
        (stream ?: throw FileNotFoundException("No stream to read")).use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * The properties as the text of a properties file, one `key=value` line each, sorted by key.
     */
    @JvmStatic
    fun prettyPrintProperties(properties: Properties): String =
        properties.stringPropertyNames().sorted().joinToString("\n") { "$it=${properties.getProperty(it)}" }
}
