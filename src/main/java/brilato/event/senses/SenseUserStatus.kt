package brilato.event.senses

import brilato.event.Event

/**
 * The user in focus and the users engaged with the robot, by id.
 */
class SenseUserStatus : Event() {
    @JvmField var current: String = ""
    @JvmField var engaged: List<String> = emptyList()

    class Builder : Event.Builder<SenseUserStatus>(SenseUserStatus())
}
