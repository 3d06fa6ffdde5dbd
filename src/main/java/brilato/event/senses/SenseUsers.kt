/*
 * Carries the users seen as a GenericRecord of User that starts empty; the Builder replaces the
 * whole record at once.
 */
package brilato.event.senses

import brilato.event.Event
import brilato.records.GenericRecord
import brilato.records.User

/**
 * The users seen, by id.
 */
class SenseUsers : Event() {
    @JvmField var users: GenericRecord<User> = GenericRecord()

    class Builder : Event.Builder<SenseUsers>(SenseUsers()) {
        fun users(users: GenericRecord<User>) = apply { event.users = users }
    }
}
