/*
 * Turns the stages of a recognition into events sent through EventSystem, each tagged with the
 * action id and the current speaker. Speech start, interim text, end of speech, final or silent
 * text, error and abort each map to one event. endOfSpeech sends at most once per instance.
 * finalSpeech and silentSpeech share one flag, so at most one of them is sent. When a direction
 * monitor is given, the speech methods first refresh the speaker and send a direction event.
 */
package brilato.modules.asr

import brilato.asr.RecognitionType
import brilato.event.EventSystem
import brilato.event.senses.SenseSpeech
import brilato.event.senses.SenseSpeechDirection
import brilato.event.senses.SenseSpeechEnd
import brilato.event.senses.SenseSpeechStart
import brilato.records.RecHyp
import brilato.util.CommonUtils
import brilato.util.Language

class SenderForListeningEvents (
    private var userWhoIsSpeaking:  String,
    private val actionSpeechEventId: String,
    internal val sendIntermediateSpeech: Boolean = true,
    nbestListLength: Int = Int.MAX_VALUE,
    val language: Language,
    internal val directionOfArrivalMonitor: DirectionOfArrivalMonitor? = null) {
    /**
     * A negative length is clamped to 0, so final events then carry an empty n-best list. The
     * default Int.MAX_VALUE keeps the whole list.
     */
    internal val nbestListLength = if (nbestListLength < 0) 0 else nbestListLength
    internal var finalSpeechEventSent = false
        private set
    internal var endOfSpeechSent = false
        private set
    fun startOfSpeech () {
        speechDirection()
        EventSystem.send(SenseSpeechStart.Builder().action(actionSpeechEventId).speakers(1).userId(userWhoIsSpeaking).buildEvent())
    }
    /**
     * language defaults to ENGLISH_US, so the instance language is used only when a caller passes
     * null explicitly.
     */
    fun processInterimSpeech (text: String, confidence: Float, speechLength: Int = -1, audioLength: Int = -1, language: Language? = Language.ENGLISH_US) {
        if (! sendIntermediateSpeech) return
        speechDirection()
        EventSystem.send(SenseSpeech.Builder().text(text).type(RecognitionType.INTERIM).action(actionSpeechEventId)
                .userId(userWhoIsSpeaking).conf(confidence).length(speechLength).audiolength(audioLength).language(language ?: this.language).buildEvent())
    }

    fun endOfSpeech () {
        if (endOfSpeechSent) return
        speechDirection(true)
        EventSystem.send(SenseSpeechEnd.Builder().action(actionSpeechEventId).userId(userWhoIsSpeaking).buildEvent())
        endOfSpeechSent = true
    }

    fun finalSpeech (text: String, confidence: Float, nbestList: List<RecHyp>, speechLength: Int = -1, audioLength: Int = -1,
                     type: brilato.asr.RecognitionType, language: Language? = Language.ENGLISH_US) {
        if (finalSpeechEventSent) return
        // Blank final text becomes a SILENCE event, which also sets finalSpeechEventSent.
        if (text.isBlank()) { silentSpeech() ; return}
        speechDirection(true)
        EventSystem.send(SenseSpeech.Builder().text(text).conf(confidence).nbest(nbestList.take(nbestListLength)).action(actionSpeechEventId).userId(userWhoIsSpeaking)
                .language(language ?: this.language).audiolength(audioLength).length(speechLength).type(type).buildEvent())
        finalSpeechEventSent = true
    }

    fun silentSpeech () {
        if (finalSpeechEventSent) return
        EventSystem.send(SenseSpeech.Builder().action(actionSpeechEventId).text("").language(language).userId(userWhoIsSpeaking)
                .type(RecognitionType.SILENCE).buildEvent())
        finalSpeechEventSent = true
    }
    /**
     * audioEnded is passed to the monitor as true only from endOfSpeech and finalSpeech. The
     * returned user replaces userWhoIsSpeaking for all later events.
     */
    fun speechDirection (audioEnded:Boolean = false) {
        directionOfArrivalMonitor ?: return
        userWhoIsSpeaking = directionOfArrivalMonitor.getCurrentSpeakerUser(audioEnded)
          EventSystem.send(SenseSpeechDirection.Builder().userId(userWhoIsSpeaking).buildEvent())
    }
    /**
     * Not guarded by either flag, so it can follow a final or silent event.
     */
    fun stoppedDueToError (errorText:String) {
        logger.warn (errorText)
        EventSystem.send(SenseSpeech.Builder().text(errorText).action(actionSpeechEventId).userId(userWhoIsSpeaking)
                .type(RecognitionType.FAILED).buildEvent())
    }
    /**
     * This event carries no user id, unlike the other speech events.
     */
    fun stoppedDueToPreviousRunning () {
        EventSystem.send(SenseSpeech.Builder().text("").action(actionSpeechEventId)
                .type(RecognitionType.ABORTED).buildEvent())
    }

    companion object {
        val logger = CommonUtils.getLogger(SenderForListeningEvents::class.java)
    }
}
