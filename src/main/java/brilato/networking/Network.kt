/*
 * Describes one scanned wireless network: its SSID, its authentication type, whether a saved
 * profile exists for it and whether it is active. A companion function checks whether a URL can be
 * reached.
 */
package brilato.networking

import brilato.records.Record
import java.net.HttpURLConnection
import java.net.URL

class Network(val ssid: String, inputAuthentications: String, var isProfiled: Boolean) : Record() {
    var authentication: String =
        if (inputAuthentications == "") "Open" else inputAuthentications

    var isConnected: Boolean = false

    fun isOpen(): Boolean {
        return authentication == "Open"
    }

    override fun toString(): String {
        // For example Home (WPA2), Connected for the active network.
        return "$ssid ($authentication)${if (isConnected) ", Connected" else ""}"
    }

    fun bracedSSID(): String {
        return "\"$ssid\""
    }

    companion object {
        /**
         * Returns true only if connect() finishes within the timeout in milliseconds. Any
         * exception gives false, and the connection is disconnected either way.
         */
        fun checkInternetAccessTo(url: URL, timeout: Int = 1000): Boolean {
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = timeout
            return try {
                connection.connect()
                true
            } catch (exception: Exception) {
                false
            } finally {
                connection.disconnect()
            }
        }
    }
}
