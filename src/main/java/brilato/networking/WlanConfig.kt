/*
 * Wraps nmcli and create_ap to scan, join and leave Wi-Fi networks and to host a hotspot. update()
 * rebuilds networksList and connectedSSID from a scan, then sets networkStatus from the general
 * state. It runs once at construction and must be called again to see later changes. connect()
 * works on a background thread, so its outcome shows only after a later update(). The hotspot
 * process is kept in hostedNetworkProcess, and a new one is started only while none is held.
 */
package brilato.networking

import brilato.util.CommonUtils.getLogger
import brilato.util.ProcessReader.readShellProcess
import brilato.util.ProcessReader.runProcess
import brilato.util.ProcessReader.runShellProcess
import org.apache.logging.log4j.Logger

class WlanConfig(
    private val hostedNetworkSSID: String,
    private val hostedNetworkPassword: String
) {
    var networkStatus: NetworkStatus
    var connectedSSID: String? = null
    var networksList: MutableList<Network> = ArrayList()
    var isHostingNetwork: Boolean
    private var hostedNetworkProcess: Process? = null
    /**
     * Read once at construction from the first field of nmcli device lines containing wifi, and
     * passed to create_ap as the interface.
     */
    private val wifiCardName = readShellProcess("nmcli -t -f DEVICE,TYPE dev | grep wifi | cut -d':' -f1")
    val logger: Logger = getLogger(WlanConfig::class.java)

    /**
     * This block runs after the property initializers above it, so update() already has
     * networksList and the other fields it uses.
     */
    init {
        networkStatus = NetworkStatus.NOT_CONNECTED
        isHostingNetwork = false
        update()
    }

    fun update() {
        refreshNetworksList()
        updateNetworkStatus()
    }

    private fun refreshNetworksList() {
        val profileNames = getListOfWirelessProfiles()
        // connectedSSID is cleared first, so a scan with no active row leaves it null.
        // networkStatus is not reset here, only set to CONNECTED.
        connectedSSID = null
        networksList.clear()

        for (line in getListOfAvailableNetworks()) {
            if (line.isNotEmpty()) {
                // Each row is SSID:SECURITY:ACTIVE:SIGNAL, so index 2 holds yes for the active
                // network.
                val values = line.split(':')
                val network = Network(values[0], values[1], profileNames.contains(values[0]))
                if (values[2] == "yes") {
                    networkStatus = NetworkStatus.CONNECTED
                    connectedSSID = values[0]
                    network.isConnected = true
                }
                networksList.add(network)
            }
        }
    }

    private fun updateNetworkStatus() {
        // This runs after refreshNetworksList, so its answer replaces any CONNECTED set during the
        // scan; any text other than the two listed states gives NOT_CONNECTED.
        val connectionMessage = readShellProcess("nmcli -t -f STATE general status")
        networkStatus = when (connectionMessage) {
            "connecting" -> NetworkStatus.CONNECTING
            "connected" -> NetworkStatus.CONNECTED
            else -> NetworkStatus.NOT_CONNECTED
        }
    }

    private fun getListOfWirelessProfiles(): List<String> {
        return readShellProcess("nmcli -t -f NAME,TYPE connection | grep wireless | cut -d':' -f1")
            .split('\n')
    }

    private fun getListOfAvailableNetworks(): List<String> {
        // The pipeline puts active rows first, keeps one row per SSID, then orders the rows by
        // signal strength, highest first.
        return readShellProcess("nmcli -t -f SSID,SECURITY,ACTIVE,SIGNAL dev wifi list | sort -t':' -r -k3,3 | sort -u -t':' -k1,1 | sort -r -n -t':' -k4,4")
            .split('\n')
    }

    /** Wraps a value in single quotes so the shell passes it on literally. */
    private fun shellQuote(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }

    @JvmOverloads
    fun connect(network: Network, password: String = "") {
        // Returns at once; success or failure is not reported to the caller.
        Thread(ConnectionThread(network, password)).start()
    }

    fun disconnect(ssid: String) {
        runShellProcess("nmcli connection down ${shellQuote(ssid)}")
    }

    fun findNetworkOfName(name: String): Network? {
        // Searches only the last scan, and returns null if the name was not seen there.
        return networksList.firstOrNull { it.ssid == name }
    }

    /**
     * Host a wireless network on this device. Requires sudo privileges and an installed create_ap
     * for hosting the hotspot.
     */
    fun startHostedNetwork() {
        if (hostedNetworkProcess == null) {
            // The hook force-kills the hotspot process on JVM exit. A new hook is added each time
            // a process is started.
            Runtime.getRuntime().addShutdownHook(Thread { hostedNetworkProcess?.destroyForcibly() })
            hostedNetworkProcess =
                runProcess("sudo", "create_ap", "-g", HOTSPOT_IP_ADDRESS, "-n", wifiCardName, hostedNetworkSSID, hostedNetworkPassword)
            // isHostingNetwork follows whether runProcess returned a process.
            isHostingNetwork = hostedNetworkProcess != null
        } else {
            logger.warn("Not starting hotspot. Hotspot process is already active.")
        }
    }

    fun stopHostedNetwork() {
        if (isHostingNetwork && hostedNetworkProcess != null) {
            hostedNetworkProcess!!.destroyForcibly()
            // Besides the held process, each create_ap instance whose listing line contains ap0 is
            // killed by its pid.
            val processIds =
                readShellProcess("create_ap --list-running | grep ap0 | cut -d' ' -f1").split('\n')
            for (pid in processIds) runShellProcess("kill $pid")
            hostedNetworkProcess = null
            isHostingNetwork = false
        }
    }

    private inner class ConnectionThread(private val network: Network, private val password: String) : Runnable {

        override fun run() {
            // A saved profile is reused only when no password is given; supplying a password
            // always makes a new connection attempt.
            if (network.isProfiled && password.isEmpty()) connectToKnownNetwork()
            else connectToNewNetwork()
        }

        private fun connectToKnownNetwork(): String {
            return readShellProcess("nmcli connection up ${shellQuote(network.ssid)}")
        }

        private fun connectToNewNetwork() {
            var connectionCommand = "nmcli dev wifi connect ${shellQuote(network.ssid)}"
            if (password.isNotEmpty()) connectionCommand += " password ${shellQuote(password)}"

            val s = readShellProcess(connectionCommand)
            // Output containing Error deletes the profile named after the SSID. The next scan then
            // marks the network as not profiled, so a later connect without a password takes the
            // new-connection path instead of connection up.
            if (s.contains("Error")) runShellProcess("nmcli connection delete ${shellQuote(network.ssid)}")
        }
    }

    companion object {
        /**
         * Passed to create_ap after -g in startHostedNetwork.
         */
        const val HOTSPOT_IP_ADDRESS = "192.168.137.1"
    }
}
