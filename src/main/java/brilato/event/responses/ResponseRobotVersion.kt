package brilato.event.responses

import brilato.event.Event

/**
 * The robot version, and whether this is the SDK (virtual) robot.
 */
class ResponseRobotVersion : Event() {
    @JvmField var version: Int = 0
    @JvmField var isSDK: Boolean = false

    class Builder : Event.Builder<ResponseRobotVersion>(ResponseRobotVersion()) {
        fun version(version: Int) = apply { event.version = version }
        fun isSDK(isSDK: Boolean) = apply { event.isSDK = isSDK }
    }
}
