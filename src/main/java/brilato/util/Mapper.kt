package brilato.util

import java.io.InputStream

/**
 * A map from one name to another, read at once from a stream of lines: `key value`, separated by
 * blanks; blank lines and lines starting with '#' are skipped. The stream is read to its end and closed.
 *
 * @param name what the map is called in log messages
 */
class Mapper(name: String, stream: InputStream?) {

    private val map = HashMap<String, String>()

    init {
        if (stream == null) {
            logger.error("No map $name found")
        } else {
            stream.bufferedReader().readLines().map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEach { line ->
                    val fields = line.split(Regex("\\s+"))
                    if (fields.size == 2) map[fields[0]] = fields[1] else logger.warn("Bad line in map $name: $line")
                }
        }
    }

    fun map(key: String, default: String): String = map[key] ?: default

    companion object {
        private val logger = CommonUtils.getLogger(Mapper::class.java)
    }
}
