package brilato.audio

/**
 * Various message types that can be sent to audio core
 */
enum class AudioCoreMessages(val message : String, val byteArray: ByteArray = message.toByteArray())  {
    /**
     * byteArray defaults to the message encoded with Kotlin's default UTF-8 charset.
     */
    GetDevices("get_devices"),
    GetNumberOfChannels("get_num_channels"),
    GetCurrentDevice("get_current_device"),
    SetCurrentDevice("set_device"),
    Refresh("refresh"),
    Ping("ping"),
    Pong("pong");
}
