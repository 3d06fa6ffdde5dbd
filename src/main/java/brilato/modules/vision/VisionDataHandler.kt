/*
 * Holds the vision user record and publishes it as a SenseUsers event after each change it makes.
 * Only users flagged isVirtual can be removed or updated here; a call naming an unknown or
 * non-virtual user changes nothing and sends nothing.
 */
package brilato.modules.vision

import brilato.event.EventSystem
import brilato.event.senses.SenseUsers
import brilato.records.Faceprint
import brilato.records.GenericRecord
import brilato.records.Location
import brilato.records.Rotation
import brilato.records.User

class VisionDataHandler {
    var users: GenericRecord<User> = GenericRecord()
    var engagedUsers: Set<String> = HashSet()
    var userIdCount = 0

    @JvmOverloads
    fun addVirtualUser(position: Location?, userId: String?, rotation: Rotation? = null) {
        val user = User()
        // The counter advances only when no id is given, so generated ids run virtual-user-0,
        // virtual-user-1, and so on.
        user.id = userId ?: "virtual-user-" + userIdCount++
        user.head.location = position ?: Location(0.0, 0.0, 0.5)
        // The default rotation comes from the position with y and z negated; for the default
        // location (0, 0, 0.5) that is Location(0, -0, -0.5).toRotation().
        user.head.rotation = rotation ?: Location(user.head.location.x, -user.head.location.y,
                -user.head.location.z).toRotation()

        user.faceprint = Faceprint()
        user.isVirtual = true
        users.put(user.id, user)
        sendUsers()
    }

    fun removeVirtualUser(userId: String) {
        if (users.has(userId) && users.get(userId)!!.isVirtual) {
            users.remove(userId)
            sendUsers()
        }
    }

    fun updateVirtualUserPosition(userId: String, position: Location?) {
        val user = users.get(userId)
        if (user != null && user.isVirtual) {
            // A missing position keeps the current one.
            user.head.location = position ?: user.head.location
            // The rotation is recomputed from the location even when position is null, so a
            // rotation set earlier through updateVirtualUser is replaced.
            user.head.rotation = Location(user.head.location.x, -user.head.location.y,
                    -user.head.location.z).toRotation()
            sendUsers()
        }
    }

    fun updateVirtualUser(userId: String, position: Location? = null, rotation: Rotation? = null) {
        val user = users.get(userId)
        if (user != null && user.isVirtual) {
            if (position != null) {
                user.head.location = position
            }
            if (rotation != null) {
                // The stored rotation is a new object built from the given components, not the
                // caller's instance.
                user.head.rotation = Rotation(rotation.x, rotation.y, rotation.z)
            }
            sendUsers()
        }
    }

    fun sendUsers() {
        // The whole record is sent each time, not only the changed user.
        EventSystem.send(SenseUsers.Builder().users(users).buildEvent())
    }
}
