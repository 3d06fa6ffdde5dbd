package brilato.event

import brilato.records.Record

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.concurrent.atomic.AtomicLong

/**
 * Base of every event. On the wire an event is one JSON object whose `event_name` is the simple
 * name of its class; the other keys are its fields.
 */
@JsonIgnoreProperties(value = ["event_name"], allowGetters = true)
open class Event : Record() {
    /** Unique per event; an action's id comes back as the `action` of the events it causes. */
    @JvmField
    var id: String = newId()

    @JvmField
    var event_sessionId: String? = null

    @JsonProperty("event_name")
    fun eventName(): String = javaClass.simpleName

    /**
     * Base of every event's builder. It fills one event; each buildEvent() hands out a copy with
     * an id of its own, so a builder may be refilled and built again.
     */
    open class Builder<T : Event>(@JvmField val event: T) {
        fun setEventSessionId(sessionId: String?) = apply { event.event_sessionId = sessionId }

        @Suppress("UNCHECKED_CAST")
        fun buildEvent(): T = (event.clone() as T).also { it.id = newId() }
    }

    companion object {
        private val counter = AtomicLong()

        private fun newId(): String = "${System.currentTimeMillis()}-${counter.incrementAndGet()}"
    }
}
