/*
 * Turns a Gesture's frames into a queue of texture, speech and solid-LED events, ordered by time
 * in milliseconds. Callers then poll it: getTimeTillNextEvent says how long until the next event,
 * and popEventsForTime releases every event that is due. For example, a frame with texture and
 * times [0.5, 1.2] gives two entries, at 500 and 1200 ms. maxLen holds the latest timestamp seen.
 */
package brilato.modules.face

import brilato.event.Event
import brilato.event.actions.ActionConfigFace
import brilato.event.actions.ActionSetSolidLED
import brilato.event.actions.ActionSpeech
import brilato.gestures.Gesture
import brilato.util.CommonUtils

import org.apache.logging.log4j.Logger
import kotlin.math.max

class EventGestureHandler(gesture: Gesture) {

    /**
     * Sorted ascending by time after init, and consumed from the front, so entries are removed as
     * they are popped.
     */
    val eventFrameSet: MutableList<Pair<Double, Event>> = mutableListOf()
    val logger: Logger = CommonUtils.getLogger(EventGestureHandler::class.java)

    /**
     * Stays 0.0 when no frame has a texture, audio or LED at any time.
     */
    val maxLen: Double

    init {
        var maxlen = 0.0
        gesture.frames.forEach {frame ->
            frame.time?.forEach { secondsTime ->
                val milliTime = secondsTime * 1000
                frame.texture?.let {
                    eventFrameSet.add(milliTime to ActionConfigFace.Builder().texture(it).buildEvent())
                    maxlen = max(maxlen, milliTime)
                }
                frame.audio?.let {
                    // The gesture's name is used as the speech text for every audio frame.
                    eventFrameSet.add(milliTime to ActionSpeech.Builder().audio(frame.audio).text(gesture.name).buildEvent())
                    maxlen = max(maxlen, milliTime)
                }
                frame.led?.let {
                    eventFrameSet.add(milliTime to ActionSetSolidLED.Builder().red(it.red).green(it.green).blue(it.blue).buildEvent())
                    maxlen = max(maxlen, milliTime)
                }
            }
        }
        if (eventFrameSet.size > 1)
            // sortBy is stable, so events sharing a timestamp keep the order texture, audio, LED.
            eventFrameSet.sortBy { it.first }
        maxLen = maxlen
    }

    fun getTimeTillNextEvent(currentTime: Double): Double? {
        return if (eventFrameSet.isEmpty()) {
            null
        } else {
            // Negative when the head event is already overdue; null means the queue is empty.
            eventFrameSet.first().first - currentTime
        }
    }

    fun popEventsForTime(currentTime: Double): List<Event> {
        if (eventFrameSet.isEmpty()) {
            return listOf()
        }
        val outputList: MutableList<Event> = mutableListOf()
        var topPair = eventFrameSet.first()
        // Pops every entry whose time is at or before currentTime; with entries at 0, 500 and 1200
        // and currentTime 600, it returns the first two and leaves 1200.
        while (topPair.first <= currentTime) {
            outputList.add(topPair.second)
            eventFrameSet.removeAt(0) // Remove head, i.e. topPair
            if (eventFrameSet.isEmpty()) {
                break
            }
            topPair = eventFrameSet.first()
        }
        return outputList
    }
}
