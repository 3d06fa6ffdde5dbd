package brilato.networking

import brilato.util.ProcessReader.readShellProcess

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Networks and a hotspot through WlanConfig, on the stand-ins in stubs/wlan (first on PATH in the build). */
class WlanConfigTest {

    @Test
    fun `lists, joins and leaves networks and hosts a hotspot`() {
        // A hotspot name and passphrase with spaces reach create_ap as one argument each.
        val wlan = WlanConfig("Brilato Spot", "spot pass")
        /** Rescans until the check holds (connect and disconnect run on their own). */
        fun until(check: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            while (!check()) {
                assertTrue(System.currentTimeMillis() < end, "not within 10 s: ${wlan.networksList}")
                Thread.sleep(50)
                wlan.update()
            }
        }
        // Each network once, strongest first; the open one labelled Open; the saved one profiled.
        assertEquals(listOf("Home", "Office", "Cafe"), wlan.networksList.map { it.ssid })
        assertTrue(wlan.findNetworkOfName("Cafe")!!.isOpen())
        assertTrue(wlan.findNetworkOfName("Home")!!.isProfiled)

        wlan.connect(wlan.findNetworkOfName("Home")!!)
        until { wlan.connectedSSID == "Home" && wlan.networkStatus == NetworkStatus.CONNECTED }
        val office = wlan.findNetworkOfName("Office")!!
        // A refused password leaves no connection and no saved profile.
        wlan.connect(office, "wrong")
        until { wlan.networkStatus == NetworkStatus.NOT_CONNECTED && !wlan.findNetworkOfName("Office")!!.isProfiled }
        wlan.connect(office, "quarterly-report")
        until { wlan.connectedSSID == "Office" && wlan.findNetworkOfName("Office")!!.isProfiled }
        wlan.disconnect("Office")
        until { wlan.connectedSSID == null && wlan.networkStatus == NetworkStatus.NOT_CONNECTED }

        wlan.startHostedNetwork()
        assertTrue(wlan.isHostingNetwork)
        until { "ap0" in readShellProcess("create_ap --list-running") }
        wlan.stopHostedNetwork()
        assertFalse(wlan.isHostingNetwork)
        until { "ap0" !in readShellProcess("create_ap --list-running") }
    }
}
