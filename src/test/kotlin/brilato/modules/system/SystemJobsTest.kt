/*
 * Checks the system, user and version jobs end to end: each test sends requests or actions with
 * EventSystem and waits for the replying events with Runtime.await, starting from a mark taken
 * before the send. Tests that depend on earlier state set it themselves, as the password test
 * does. The virtual-user test undoes its own additions before it ends.
 */
package brilato.modules.system

import brilato.Runtime
import brilato.event.EventSystem
import brilato.event.actions.ActionChangePassword
import brilato.event.actions.ActionLoginAccess
import brilato.event.actions.ActionVirtualUserAdd
import brilato.event.actions.ActionVirtualUserRemove
import brilato.event.actions.ActionVirtualUserUpdate
import brilato.event.monitors.MonitorChangePassword
import brilato.event.monitors.MonitorLoginAccess
import brilato.event.requests.RequestGlobalGestures
import brilato.event.requests.RequestProjectVersion
import brilato.event.requests.RequestRobotVersion
import brilato.event.requests.RequestSystemStatus
import brilato.event.requests.RequestUsers
import brilato.event.responses.ResponseGlobalGestures
import brilato.event.responses.ResponseProjectVersion
import brilato.event.responses.ResponseRobotVersion
import brilato.event.senses.SenseSpeakers
import brilato.event.senses.SenseSystemStarted
import brilato.event.senses.SenseUsers
import brilato.records.Location
import brilato.records.Rotation
import brilato.server.Password

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The system, user and version jobs, through the modules as the main starts them. */
class SystemJobsTest {

    @Test
    fun `system status, gestures and versions are answered`() {
        // One mark serves all four requests, and each await below starts from it.
        val from = Runtime.mark()
        EventSystem.send(RequestSystemStatus())
        EventSystem.send(RequestGlobalGestures())
        EventSystem.send(RequestRobotVersion())
        EventSystem.send(RequestProjectVersion())
        // The status request is answered with a system-started sense.
        Runtime.await(SenseSystemStarted::class.java, from)
        assertTrue("Blink" in Runtime.await(ResponseGlobalGestures::class.java, from).listOfNames)
        val robot = Runtime.await(ResponseRobotVersion::class.java, from)
        assertEquals(2, robot.version)
        assertTrue(robot.isSDK)
        // The project version comes back as the text "2", while the robot version comes back as
        // the number 2.
        assertEquals("2", Runtime.await(ResponseProjectVersion::class.java, from).versionNumber)
    }

    @Test
    fun `password changes only with the right old one and then logs in`() {
        // Marks before each send so that the result read is the reply to this change and not to an
        // earlier one.
        fun change(old: String, new: String): Boolean {
            val from = Runtime.mark()
            EventSystem.send(ActionChangePassword().apply { oldPassword = old; newPassword = new })
            return Runtime.await(MonitorChangePassword::class.java, from).passwordChangeResult
        }
        fun login(password: String) = Runtime.mark().let { from ->
            EventSystem.send(ActionLoginAccess().apply { this.password = password; event_sessionId = "s1" })
            Runtime.await(MonitorLoginAccess::class.java, from)
        }
        // Sets a known password directly, so the test does not depend on what an earlier run left
        // behind.
        Password.change("secret")
        assertFalse(change("wrong", "other"))
        assertTrue(change("secret", "other"))
        // After the change, the old password is refused.
        assertFalse(login("secret").loginApproved)
        val approved = login("other")
        assertTrue(approved.loginApproved)
        // The approval carries back the session id that was sent with the login.
        assertEquals("s1", approved.event_sessionId)
    }

    @Test
    fun `speakers are reported when the devices are first seen`() {
        // No mark is taken, because the sense comes when the devices are first seen, which can be
        // before this test starts.
        assertTrue(Runtime.await(SenseSpeakers::class.java).state!!.speakerList.isNotEmpty())
    }

    @Test
    fun `virtual users are added, updated, listed and removed`() {
        var from = Runtime.mark()
        EventSystem.send(ActionVirtualUserAdd().apply { userId = "anna"; position = Location(0.5, 0.0, 1.0) })
        // Waits until a users sense lists anna and passes over senses sent before the add took
        // effect.
        Runtime.await(SenseUsers::class.java, from) { it.users.has("anna") }

        from = Runtime.mark()
        EventSystem.send(ActionVirtualUserUpdate().apply { userId = "anna"; position = Location(0.0, 0.0, 2.0); rotation = Rotation(1.0, 2.0, 3.0) })
        val head = Runtime.await(SenseUsers::class.java, from).users.get("anna")!!.head
        assertEquals(2.0, head.location.z)
        // The head takes the new z of 2.0 and the rotation's y of 2.0.
        assertEquals(2.0, head.rotation.y)
        // An update with neither position nor rotation keeps the position.
        from = Runtime.mark()
        EventSystem.send(ActionVirtualUserUpdate().apply { userId = "anna" })
        assertEquals(2.0, Runtime.await(SenseUsers::class.java, from).users.get("anna")!!.head.location.z)

        from = Runtime.mark()
        EventSystem.send(ActionVirtualUserRemove().apply { userId = "anna" })
        // Waits for a sense without anna; the request that follows checks that the listing agrees.
        Runtime.await(SenseUsers::class.java, from) { !it.users.has("anna") }
        from = Runtime.mark()
        EventSystem.send(RequestUsers())
        Runtime.await(SenseUsers::class.java, from) { !it.users.has("anna") }
    }
}
