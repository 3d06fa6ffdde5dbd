/*
 * Matches a microphone's direction-of-arrival angle to the engaged user whose head lies nearest
 * that bearing, and counts these matches per user over an utterance to pick a dominant speaker.
 * User state arrives through handleSenseUserStatus and handleSenseUsers. getCurrentSpeakerUser is
 * called repeatedly while audio flows, each call starting polling and adding one vote, then once
 * with audioEnded true to stop polling and return the most-voted user. resetMonitor clears the
 * votes between utterances.
 */
package brilato.modules.asr

import brilato.event.senses.SenseUserStatus
import brilato.event.senses.SenseUsers
import brilato.records.Location
import brilato.records.User
import kotlin.math.abs
import kotlin.math.min

class DirectionOfArrivalMonitor(val reSpeaker: ReSpeaker, val micLocation: Location) {

    internal var currentUser: String = ""
    internal var userId: String = ""
    internal var engagedUsers = listOf<String>()
    internal var knownUsers = listOf<User>()
    internal val mapOfSpeechDirectionUsers = mutableMapOf<String, Int>()

    internal fun handleSenseUserStatus(event: SenseUserStatus) {
        currentUser = event.current
        engagedUsers = event.engaged
    }

    internal fun handleSenseUsers(event: SenseUsers) {
        knownUsers = event.users.values
    }

    /**
     * Shortest angular gap around the circle, e.g. a=10, b=350 gives diff 340 and returns min(20,
     * 340) = 20; assumes both inputs lie in 0–360.
     */
    internal fun calculateOrthodromicDistance(a: Double, b: Double): Double {
        val diff = abs(a - b)
        return min(360 - diff, diff)
    }

    /**
     * The angle is shifted by −90 and negatives wrapped once, e.g. 30 → −60 → 300. Falls back to
     * currentUser when no engaged user is known.
     */
    internal fun findUser(angleOfArrival: Int): String {
        // If DOA not supported by mic, return current user in focus
        if (angleOfArrival == NO_DIRECTION_OF_ARRIVAL) return currentUser

        // Correct the doa by 90 degrees
        val doa = angleOfArrival - 90

        // Add 360 to have them all positive
        val addedDoA = if (doa < 0) doa + 360 else doa

        // Search for user
        return knownUsers.filter { it.id in engagedUsers }.map {
            // The head's bearing from the microphone is taken as the y component of the relative
            // rotation.
            val relativeLocation = it.head.location.subtract(micLocation)
            val userRotation = relativeLocation.toRotation()
            val angLoc = userRotation.y
            Pair(it.id, calculateOrthodromicDistance(angLoc, addedDoA.toDouble()))
        }.minByOrNull { it.second }?.first ?: currentUser
    }

    /**
     * An empty map yields currentUser; on ties maxByOrNull keeps the first entry in insertion
     * order.
     */
    internal fun computeDominantUser(): String {
        val closerSpeaker = mapOfSpeechDirectionUsers.entries.maxByOrNull { it.value }
        return closerSpeaker?.key ?: currentUser
    }

    fun getCurrentSpeakerUser(audioEnded: Boolean = false): String {
        if (!audioEnded) startPolling()
        val angleOfArrival = reSpeaker.DOAANGLE.polledValue ?: NO_DIRECTION_OF_ARRIVAL
        // A missing polled angle becomes NO_DIRECTION_OF_ARRIVAL, which findUser resolves to
        // currentUser; the final call with audioEnded true still adds its vote before the tally is
        // read.
        val currentSpeakerUser = findUser(angleOfArrival)
        mapOfSpeechDirectionUsers[currentSpeakerUser] =
            mapOfSpeechDirectionUsers.getOrDefault(currentSpeakerUser, 0) + 1
        if (currentSpeakerUser != userId) userId = currentSpeakerUser
        return if(audioEnded) {
            stopPolling()
            computeDominantUser()
        }
        else currentSpeakerUser
    }

    fun startMonitor() {
        reSpeaker.init()
    }
    private fun startPolling() {
        reSpeaker.DOAANGLE.startPolling()
    }
    private fun stopPolling() {
        reSpeaker.DOAANGLE.stopPolling()
    }

    /**
     * Without this, votes from earlier utterances carry into computeDominantUser.
     */
    fun resetMonitor() {
        mapOfSpeechDirectionUsers.clear()
        userId = ""
    }

    fun stopMonitor() {
        reSpeaker.close()
    }

    companion object {
        const val NO_DIRECTION_OF_ARRIVAL = -1
        /**
         * Null names return false.
         */
        fun isDirectionOfArrivalMicrophone(microphoneName: String?): Boolean {
            // Currently only implemented in ReSpeaker
            return microphoneName != null && microphoneName.startsWith("ReSpeaker")
        }
    }

}
