package brilato.util

import brilato.records.Record

import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * Settings kept in a properties file, read when the object is made (if the file exists) and
 * written by save(). Strings are stored as they are, other values as their JSON (30, true,
 * {"x":0.0,...}). A default, given by putDefault, answers for a key that holds no value.
 */
class PropertiesFile(private val file: File) {

    /** The file [fileName] in the properties folder under the root folder. */
    constructor(fileName: String) : this(File(FurhatUtil.getRootDir(PROPERTIES_DIR), fileName))

    private val properties = Properties()
    private val defaults = HashMap<String, Any?>()

    init {
        if (file.exists()) {
            try {
                file.reader().use { properties.load(it) }
            } catch (e: IOException) {
                logger.error("Could not read ${file.absolutePath}", e)
            }
        }
    }

    fun putDefault(key: String, value: Any?) {
        defaults[key] = value
    }

    /** Stores a value; null removes the key. */
    fun put(key: String, value: Any?) {
        if (value == null) properties.remove(key) else properties.setProperty(key, encode(value))
    }

    /** Stores a value and writes the file at once. */
    fun update(key: String, value: String): Boolean {
        put(key, value)
        return save()
    }

    fun getString(key: String): String? = properties.getProperty(key) ?: defaults[key]?.let { encode(it) }

    fun getString(key: String, default: String): String = getString(key) ?: default

    /** 0 when the key has no value and no default. */
    fun getInteger(key: String): Int = getString(key)?.trim()?.toInt() ?: 0

    fun getDouble(key: String, default: Double): Double = getString(key)?.trim()?.toDoubleOrNull() ?: default

    /**
     * The stored record, of the type of the key's default (a Location for a Location default), or
     * the default itself when nothing is stored.
     */
    fun getRecord(key: String): Record? {
        val json = properties.getProperty(key) ?: return defaults[key] as? Record
        val type = defaults[key]?.javaClass ?: Record::class.java
        return Record.mapper.readValue(json, type) as Record
    }

    /**
     * Writes every stored value to the file, making its folder if needed.
     *
     * @return whether the file was written
     */
    fun save(): Boolean {
        return try {
            file.absoluteFile.parentFile.mkdirs()
            file.writer().use { properties.store(it, null) }
            true
        } catch (e: IOException) {
            logger.error("Could not write ${file.absolutePath}", e)
            false
        }
    }

    private fun encode(value: Any): String = value as? String ?: Record.mapper.writeValueAsString(value)

    companion object {
        private const val PROPERTIES_DIR = "properties"
        private val logger = CommonUtils.getLogger(PropertiesFile::class.java)
    }
}
