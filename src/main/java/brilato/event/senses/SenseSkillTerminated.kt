package brilato.event.senses

import brilato.event.Event

/**
 * Sent when the skill (the program driving the robot) has ended.
 */
class SenseSkillTerminated : Event() {
    class Builder : Event.Builder<SenseSkillTerminated>(SenseSkillTerminated())
}
