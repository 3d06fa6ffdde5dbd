package brilato.records

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

import java.util.Properties

/**
 * Named values. A key may be a path with ':' between its levels ("tilt:rollScale"), each level
 * being a Record of its own. Typed records (events, Location, Transcription, ...) keep their own
 * values as fields; JSON holds both, the fields and the named values, as one object.
 */
open class Record : Cloneable {

    @JsonIgnore
    private var values = LinkedHashMap<String, Any?>()

    @JsonAnyGetter
    fun namedValues(): Map<String, Any?> = values

    /**
     * Stores a value; a path key creates the levels it passes through.
     */
    @JsonAnySetter
    open fun put(key: String, value: Any?) {
        val levels = key.split(PATH_SEPARATOR)
        var record = this
        for (level in levels.dropLast(1)) {
            record = record.values[level] as? Record ?: Record().also { record.values[level] = it }
        }
        record.values[levels.last()] = value
    }

    fun get(key: String): Any? {
        val levels = key.split(PATH_SEPARATOR)
        var record = this
        for (level in levels.dropLast(1)) {
            record = when (val next = record.values[level]) {
                is Record -> next
                is Map<*, *> -> Record().also { r -> next.forEach { (k, v) -> r.values[k.toString()] = v } }
                else -> return null
            }
        }
        return record.values[levels.last()]
    }

    fun has(key: String): Boolean = get(key) != null

    fun remove(key: String) {
        val levels = key.split(PATH_SEPARATOR)
        (if (levels.size == 1) this else get(levels.dropLast(1).joinToString(PATH_SEPARATOR)) as? Record)
            ?.values?.remove(levels.last())
    }

    fun getString(key: String): String? = get(key)?.toString()

    /** Numbers and numeric strings (as read from properties) both count; null when absent. */
    fun getDouble(key: String): Double? = when (val v = get(key)) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }

    fun getBoolean(key: String, default: Boolean): Boolean = when (val v = get(key)) {
        is Boolean -> v
        is String -> v.trim().toBoolean()
        else -> default
    }

    fun getRecord(key: String): Record? = get(key) as? Record

    fun toJSON(): String = mapper.writeValueAsString(this)

    override fun toString(): String = toJSON()

    /** A shallow copy: fields and named values are shared with the original. */
    public override fun clone(): Record {
        val copy = super.clone() as Record
        copy.values = LinkedHashMap(values)
        return copy
    }

    companion object {
        const val PATH_SEPARATOR = ":"

        /**
         * Maps records to and from JSON through their fields, whatever their visibility; getters
         * are left out, so computed properties are not written.
         */
        @JvmField
        val mapper: ObjectMapper = ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)

        /**
         * Dotted property keys become levels: "tilt.rollScale=2" is read back as "tilt:rollScale".
         */
        @JvmStatic
        fun fromProperties(properties: Properties): Record {
            val record = Record()
            for (name in properties.stringPropertyNames()) {
                record.put(name.replace(".", PATH_SEPARATOR), properties.getProperty(name))
            }
            return record
        }
    }
}
