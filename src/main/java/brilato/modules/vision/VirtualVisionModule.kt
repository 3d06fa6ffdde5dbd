/*
 * Turns virtual-user events into calls on one VisionDataHandler, which keeps the user record and
 * broadcasts it after each change. Add, remove and update actions edit virtual users, user status
 * replaces the engaged set, and a users request rebroadcasts the current record. Instances come
 * only through the lazily created companion instance, since the constructor is protected.
 */
package brilato.modules.vision

import brilato.event.EventModule
import brilato.event.ReactToEvent
import brilato.event.actions.ActionVirtualUserAdd
import brilato.event.actions.ActionVirtualUserRemove
import brilato.event.actions.ActionVirtualUserUpdate
import brilato.event.requests.RequestUsers
import brilato.event.senses.SenseUserStatus
import brilato.records.Location

open class VirtualVisionModule protected constructor() : EventModule(){
    protected var visionDataHandler: VisionDataHandler = VisionDataHandler()

    @ReactToEvent
    protected fun reactToActionVirtualUserAdd(userAdd: ActionVirtualUserAdd) {
        visionDataHandler.addVirtualUser(userAdd.position, userAdd.userId)
    }

    @ReactToEvent
    protected fun reactToActionVirtualUserRemove(removeVirtual: ActionVirtualUserRemove) {
        visionDataHandler.removeVirtualUser(removeVirtual.userId)
    }

    @ReactToEvent
    protected fun reactToActionVirtualUserUpdate(userUpdate: ActionVirtualUserUpdate) {
        // Without a rotation the handler derives one from the position; with one, both are
        // applied, and a null position then leaves the location unchanged.
        if (userUpdate.rotation == null) {
            visionDataHandler.updateVirtualUserPosition(userUpdate.userId, userUpdate.position)
        } else {
            visionDataHandler.updateVirtualUser(userUpdate.userId, userUpdate.position, userUpdate.rotation)
        }
    }

    @ReactToEvent
    protected fun reactToSenseUserStatus(userStatus: SenseUserStatus) {
        visionDataHandler.engagedUsers = userStatus.engaged.toSet()
    }

    @ReactToEvent
    protected fun reactToRequestUsers(ev: RequestUsers) {
        visionDataHandler.sendUsers()
    }

    companion object {
        val robotLocation: Location = Location(0.0, 0.0, 0.0)

        /**
         * Built on first access; Kotlin's default lazy is synchronized, so concurrent first calls
         * still share one instance.
         */
        val instance: VirtualVisionModule by lazy {
            VirtualVisionModule()
        }
    }

}
