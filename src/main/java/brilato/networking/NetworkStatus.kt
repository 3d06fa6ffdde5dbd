/*
 * States that WlanConfig maps nmcli's general state onto.
 */
package brilato.networking

enum class NetworkStatus {
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED
}
