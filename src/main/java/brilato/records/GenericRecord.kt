package brilato.records

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Records of one type by id, in the order they were first put. On the wire it is one object
 * with an entry per id.
 */
class GenericRecord<T> {

    @JsonIgnore
    private val entries = LinkedHashMap<String, T>()

    val values: List<T>
        get() = entries.values.toList()

    @JsonAnySetter
    fun put(key: String, value: T) {
        entries[key] = value
    }

    fun get(key: String): T? = entries[key]

    fun has(key: String): Boolean = entries.containsKey(key)

    fun remove(key: String) {
        entries.remove(key)
    }

    @JsonAnyGetter
    fun asMap(): Map<String, T> = entries

    companion object {
        @JvmStatic
        fun fromJSON(json: String, type: Class<*>): Any = Record.mapper.readValue(json, type)
    }
}
