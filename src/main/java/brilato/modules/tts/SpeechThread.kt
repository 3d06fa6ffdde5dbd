/*
 * Runs one background thread that takes speech requests from a bounded queue one at a time and
 * plays each. For every request it gets audio and a phonetic transcription from a supplied file, a
 * .wav/.pho cache pair or the current synthesis engine. It sends the phones to a lip-sync agent
 * and waits for that agent's start notice before starting playback. During playback it walks the
 * phones by elapsed wall-clock time and emits prominence, word and mark events. abortSpeechAction,
 * called from another thread, sets a volatile abort flag that playback checks at several points,
 * then waits until the run loop resets speechEvent.
 */
package brilato.modules.tts

import brilato.audio.AudioUtil
import brilato.event.EventSystem
import brilato.event.actions.ActionLipSync
import brilato.event.actions.ActionSpeech
import brilato.event.monitors.MonitorLipSyncStart
import brilato.event.monitors.MonitorSpeechEnd
import brilato.event.monitors.MonitorSpeechMark
import brilato.event.monitors.MonitorSpeechProminence
import brilato.event.monitors.MonitorSpeechStart
import brilato.event.monitors.MonitorSpeechWord
import brilato.records.GenericRecord
import brilato.records.Phone
import brilato.records.Transcription
import brilato.util.CommonUtils
import brilato.util.EditDistance
import brilato.util.SynthesizerUtils
import brilato.util.Utils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException

import org.apache.logging.log4j.Logger

class SpeechThread : Thread("SpeechThread"){
    companion object {

        val logger: Logger = CommonUtils.getLogger(SpeechThread::class.java)
    }

    /**
     * Sentinel for "no request in progress"; run() installs a new one between requests, and
     * abortSpeechAction tests for it with `is`.
     */
    class EmptyActionSpeech : ActionSpeech(ActionSpeech.Builder()) {
    }

    private val player = SoundPlayer()
    /**
     * Non-greedy, so each match ends at the first '>' and removes only one mark tag.
     */
    private val markPattern = Pattern.compile("<mark.*?>")

    /**
     * Set to true under this object's monitor just before playback starts, and set to false by the
     * player's completion callback; it ends both the phone-walking loop and the final wait in
     * playAudioFile.
     */
    @Volatile
    private var playing = false

    /**
     * Volatile because abortSpeechAction polls it from another thread until the speech thread puts
     * the sentinel back.
     */
    @Volatile
    var speechEvent = EmptyActionSpeech() as ActionSpeech
    @Volatile
    private var abortSpeech = false
    /**
     * Playback end position in milliseconds, written by the player callback. It stays 0 when
     * nothing was played.
     */
    private var endPosition = 0
    /**
     * ArrayBlockingQueue.add throws IllegalStateException once all 1000 slots are full.
     */
    private val lipsEvents = ArrayBlockingQueue<MonitorLipSyncStart>(1000)
    val speechQueue = ArrayBlockingQueue<ActionSpeech>(1000)

    /**
     * True from the start of handleSpeechEvent until an end event finds the queue empty.
     */
    var speaking = false
    /**
     * The sentinel and abort flag are reset before blocking on take(), so an abort that arrives
     * while idle returns at once. An interrupt ends the thread; any other exception is logged and
     * the loop continues. With no engine selected, a request is dropped without any start or end
     * event.
     */
    override fun run() {
        while (true) {
            try {
                speechEvent = EmptyActionSpeech()
                abortSpeech = false

                speechEvent = speechQueue.take()

                if (SynthesizerModule.currentEngine == null) {
                    logger.info("No voice selected, not doing synthesis. Throwing away speech event.")
                    continue
                }
                handleSpeechEvent()

            } catch (ie: InterruptedException) {
                logger.error(ie)
                break
            } catch (t: Exception) {
// Make sure we don't die on exceptions
                logger.warn("caught an unhandled exception, but still going strong ->", t)
            }

        }
    }

    /**
     * Runs on the caller's thread and shares this monitor with the playback start in
     * playAudioFile. It drops every queued request, and only waits when a request is in progress.
     */
    @Synchronized
    fun abortSpeechAction() {
        speechQueue.clear()
        if (speechEvent !is EmptyActionSpeech) {
            abortSpeech = true
            if (playing) { // TODO: potential thread sync problem, i.e. playing and speechQueue
// might be in conflict.
                player.stop()
            }
            // Waits until the run loop has finished the current event and reset speechEvent. Each
            // wait lets go of the monitor, so the speech thread can reach its abort check below.
            while (speechEvent !is EmptyActionSpeech) {
                try {
                    (this as Object).wait(10)
                } catch (e: InterruptedException) {
                    logger.debug("Abort speech thread interrupted", e)
                }

            }
        }
    }

    /**
     * Feeds waitForLipSyncStart; notices for other requests are discarded there.
     */
    fun addLipEvent(event: MonitorLipSyncStart) {
        lipsEvents.add(event)
    }

    /**
     * An explicit audio reference is tried first. If no wav file comes back, the text is
     * synthesized into the voice's cache folder instead. Empty text yields a start and end pair
     * with zero length and no playback.
     */
    private fun handleSpeechEvent() {
        speaking = true
        endPosition = 0
        var trans = Transcription()
        var wavFile: File? = null
        var audioStream: InputStream? = null
        var audioFormat: AudioFormat? = null

        if (speechEvent.audio != null) {
            val (wf, transFile) = SynthesizerUtils.fetchAndCacheAudio(speechEvent.audio, speechEvent.speech)
            wavFile = wf
            if (wavFile != null) {
                // A missing or unreadable transcription gives an empty Transcription, so no lip
                // sync or word events follow.
                trans = retrieveTranscriptionFromFile(transFile)
                val audioInputStream = retrieveAudioStreamFromFile(wavFile)
                if (audioInputStream != null) {
                    audioStream = audioInputStream
                    audioFormat = audioInputStream.format
                }
            } else {
                logger.error("Audio file not found: " + speechEvent.audio)
            }
        }

        // If no audio is found, synthesize text and store to cache files
        if (wavFile == null) {

            val text = speechEvent.text
            val cacheId = cacheId(text)

            val engine = SynthesizerModule.currentEngine!!
            val cachePath = engine.voice.cachePath
            wavFile = File(cachePath, "$cacheId.wav")
            try {
                val pair = synthesizeToCache(wavFile)
                audioFormat = SynthesizerModule.currentEngine!!.audioFormat
                trans = pair.first
                audioStream = pair.second
            } catch (e: IllegalArgumentException) {
                logger.error("Could not synthesize the requested text", e)
                // With length 0 and position 0, the end event's check 0 < -100 fails, so no
                // stopped position is sent.
                sendMonitorSpeechStart(0, null)
                sendMonitorSpeechEnd(0, 0)

                return
            }

        }

        // Either cache path can leave audioStream null after logging an error; playback is then
        // skipped but the end event still goes out.
        if (abortSpeech || audioStream == null || audioFormat == null) {
            if (abortSpeech) {
                logger.debug("Aborted speech, did not play audio file")
            } else {
                logger.debug("Did not play audio file, missing audioStream(" + (audioStream == null) + ") or " + "audioFormat(" + (audioFormat == null))
            }
        } else {
            playAudioFile(audioStream, audioFormat, wavFile, trans)
        }
        // Also closes a stream left open by an abort, before or instead of playback.
        try {
            audioStream?.close()
        } catch (e: IOException) {
        }

        // After an abort before playback, endPosition is still 0. For a length of 3000 this
        // reports stopped(0).
        sendMonitorSpeechEnd(trans.length(), endPosition)
    }

    /**
     * A null file and an IOException both give an empty Transcription.
     */
    private fun retrieveTranscriptionFromFile(transFile: File?): Transcription {
        try {
            if (transFile != null) {
                return Transcription.fromFile(transFile)
            }
        } catch (e: IOException) {
            logger.error("Cannot read phonetics file: " + transFile!!.path)
        }

        return Transcription()
    }

    /**
     * The log names the request's audio reference, not wavFile's path.
     */
    private fun retrieveAudioStreamFromFile(wavFile: File): AudioInputStream? {
        try {
            return AudioSystem.getAudioInputStream(wavFile)
        } catch (e: UnsupportedAudioFileException) {
            logger.error("Audio file format unsupported: " + speechEvent.audio)
        } catch (e: IOException) {
            logger.error("Cannot read audio file: " + speechEvent.audio)
        }

        return null
    }

    /**
     * Throws IllegalArgumentException for null or empty text. A cache hit needs both the .wav and
     * its .pho file, which holds the transcription as JSON.
     */
    @Throws(IllegalArgumentException::class)
    private fun synthesizeToCache(wavFile: File): Pair<Transcription, InputStream?> {
        val synthText = speechEvent.text
        if (synthText == null || synthText.isEmpty()) {
            throw IllegalArgumentException("Text to synthesize was null or empty")
        }
        // Only a trailing ".wav" is replaced, so "abc.wav" becomes "abc.pho".
        val phoFile = File(wavFile.parentFile, wavFile.name.replaceFirst("\\.wav$".toRegex(), ".pho"))
        var trans = Transcription()
        var audioStream: InputStream? = null

        if (wavFile.exists() && phoFile.exists()) {
            try {
                // Retrieve transcription and audio stream from existing files.
                trans = GenericRecord.fromJSON(Utils.readString(phoFile), Transcription::class.java) as Transcription
                audioStream = AudioSystem.getAudioInputStream(wavFile)
            } catch (e: IOException) {
                logger.error("Problem opening file: " + phoFile.absolutePath + ". Issue : " + e.message)
            } catch (e: UnsupportedAudioFileException) {
                logger.error("Problem opening file: " + phoFile.absolutePath + ". Issue : " + e.message)
            }

        } else {
            // Synthesize and persist synthesized content to cache.
            val synthesizedPair = tryToSynthesize(synthText, wavFile)
            if (synthesizedPair != null) {
                trans = synthesizedPair.first
                audioStream = synthesizedPair.second
            }

            try {
                // Runs after the synthesis attempt, whatever it returned.
                Utils.writeTextFile(phoFile, trans.toJSON().toString())
            } catch (e: IOException) {
                logger.error("Problem writing to file: " + phoFile.absolutePath)
            }

        }


        return Pair(trans, audioStream)
    }
    /**
     * Mark tags are removed before synthesis. On IOException with a PollyEngine, the Amazon
     * synthesizer is restarted, and null is returned either way.
     */
    private fun tryToSynthesize(synthText: String, wavFile: File): brilato.util.Pair<Transcription, InputStream>? {
        try {
            return SynthesizerModule.currentEngine!!.synthesize(removeMarks(synthText), wavFile)
        } catch (e: IOException) {
            if (SynthesizerModule.currentEngine!! is PollyEngine) {
                SynthesizerModule.restartAmazonSynthesizer()
            }
            logger.error("Problem opening file: " + wavFile.absolutePath + ". Issue : " + e.message)
        }
        return null
    }

    /**
     * The edit-distance alignment lines up the transcribed words with the text tokens. Inserting a
     * "/" mark token costs 0 instead of 1, so marks do not shift the word alignment. playing is
     * raised only after lip sync has started and no abort is pending.
     */
    private fun playAudioFile(audioStream: InputStream, audioFormat: AudioFormat, cacheFile: File?, trans: Transcription) {
        val text = speechEvent.text
        val textWords = getTextWords(text)
        val trans2text = object: EditDistance(trans.words.toTypedArray(), textWords) {

            override protected fun insertionCost(w: String): Float {
                return if (w.startsWith("/")) 0f else 1f
            }
        }

        // The callback converts the byte position where playback ended into milliseconds. For
        // example, 1.5 s of audio gives endPosition 1500.
        player.preparePlayAsync(audioStream, audioFormat, cacheFile!!, trans.length()) { endPlace ->
            endPosition = (AudioUtil.byteLengthToSeconds(audioFormat, endPlace) * 1000).toInt()
            playing = false
        }
        // Stop if something has aborted the speech
        if (abortSpeech) return

        // Lip sync runs only when there are phones. Otherwise playback starts at once.
        if (trans.phones.isNotEmpty()) {
            sendActionLipSync(trans)
            waitForLipSyncStart()
        }
        // Stop if something has aborted the speech
        if (abortSpeech) return

        // Under the same monitor as abortSpeechAction, so an abort can't check playing between
        // setting it and starting playback, nor come between this check and the start.
        synchronized(this) {
            if (abortSpeech) return
            playing = true
            player.playAsync()
        }
        sendMonitorSpeechStart(trans.length(), cacheFile)
        // Blocks this thread until playing is cleared.
        monitorPlayingSound(textWords, trans2text, System.currentTimeMillis(), trans)

        // Waits, polling every 10 ms, until both the player and the callback report the end.
        while (player.isPlaying() || playing){
            Thread.sleep(10)
        }

        try {
            audioStream.close()
        } catch (e: IOException) {
        }
    }

    /**
     * Phone start times are in seconds and are compared with wall-clock time since playback began.
     * For example, a phone starting at 0.42 fires on the first 10 ms tick after 420 ms. At most
     * one phone is consumed per tick, and transpos advances only once the current phone's start
     * has been reached. A mark still pending afterwards is sent without an action id.
     */
    private fun monitorPlayingSound(textWords: Array<String>, trans2text: EditDistance, startTime: Long, trans: Transcription) {
        var transpos = 0
        var wordpos = 0

        // Index of the first mark token, or -1 when the text has none.
        var markpos = findMark(0, textWords)

        var phone: Phone
        if (trans.phones.size > 0) {
            phone = trans.phones[transpos]
            while (playing) {
                val timeSinceStart = (System.currentTimeMillis() - startTime) / 1000.0f

                val startOfPhoneme = phone.start
                if (startOfPhoneme != null && timeSinceStart >= startOfPhoneme) {

                    sendMonitorSpeechProminence(phone)
                    if (phone.word != null) {
                        val pair = handleMonitorSpeechMark(markpos, wordpos, phone, textWords, trans2text)
                        markpos = pair.first
                        wordpos = pair.second
                    }
                    transpos++
                    phone = getNextOrEmptyPhone(trans, transpos)
                }
                Thread.sleep(10)
            }
        }

        if (markpos >= 0) {
            sendMonitorSpeechMark(textWords[markpos].replace("/", ""))
        }
    }

    /**
     * For example, "hi there" becomes "hi+there". Encodings longer than 100 characters are cut to
     * 100 characters and the text's hashCode is appended.
     */
    private fun cacheId(text: String): String {
        var id: String
        try {
            id = URLEncoder.encode(text, "UTF-8")
            if (id.length > 100)
                id = id.substring(0, 100) + text.hashCode()
        } catch (e: UnsupportedEncodingException) {
            logger.error(e)
            id = text.hashCode().toString()
        }

        return id
    }

    /**
     * Returns -1 when no mark follows, including when startPos is at or past the end.
     */
    private fun findMark(startPos: Int, words: Array<String>): Int {
        for (i in startPos..words.size - 1) {
            if (words[i].startsWith("/")) return i
        }
        return -1
    }

    /**
     * For example, `Hello <mark name="m1"/> world!` gives ["Hello", "/m1/", "world"]. Empty text
     * gives an empty array, because the single "" from split is dropped.
     */
    private fun getTextWords(str: String): Array<String> {
        var str = str
        str = str.replace(" *<mark name=\"(.*?)\"/> *".toRegex(), " /$1/ ")
        str = str.replace("<.*?>".toRegex(), "")
        str = str.replace("[\\.,\\?\\!]".toRegex(), " ")
        str = str.replace("\\s+".toRegex(), " ")
        str = str.trim { it <= ' ' }

        return str.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    /**
     * Unlike getTextWords, this drops mark tags entirely instead of turning them into tokens.
     */
    private fun removeMarks(synthText: String): String {
        return markPattern.matcher(synthText).replaceAll("")
    }

    /**
     * Called once per phone that carries a word, so wordpos counts transcribed words. A mark at
     * index 0 fires on the first such word. A later mark fires once its text index, mapped through
     * trans2text, falls before wordpos. At most one mark fires per word. The updated positions are
     * returned because Kotlin parameters are read-only.
     */
    private fun handleMonitorSpeechMark( markpos: Int, wordpos: Int, phone: Phone, textWords: Array<String>, trans2text: EditDistance): Pair<Int, Int> {
        var newMarkPos = markpos
        var newWordPos = wordpos

        // Send the current mark when it is at the start or has been passed
        if (markpos == 0 || markpos > 0 && trans2text.mapP2toP1(markpos) < wordpos) {
            val markName = textWords[markpos].replace("/", "")
            sendMonitorSpeechMark(markName, speechEvent.id)
            newMarkPos = findMark(markpos + 1, textWords)
        }

        if (speechEvent.monitorWords) {
            sendMonitorSpeechWord(phone, wordpos)
        }
        newWordPos++
        return Pair(newMarkPos, newWordPos)
    }

    /**
     * Past the last phone, a new Phone() is returned, so the caller never indexes out of range.
     */
    private fun getNextOrEmptyPhone(trans: Transcription, transpos: Int): Phone {
        return if (transpos < trans.phones.size) trans.phones[transpos] else Phone()
    }

    /**
     * Each poll waits up to 5 s. It gives up when the timeout passes with no notice, and stops
     * early on abort. Notices for other action ids are discarded.
     */
    private fun waitForLipSyncStart() {
        while (!abortSpeech) {
            val startedLips = lipsEvents.poll(5000, TimeUnit.MILLISECONDS)
            if (startedLips == null) {
                logger.error("WARNING: No response for lipsync (no agent running?)")
                break
            }
            if (speechEvent.id == startedLips.action) {
                break
            }
        }
    }

    private fun sendMonitorSpeechStart(lengthOfSound: Int, cacheFile: File?) {
        // Only the cache file's name is sent, not its path.
        val builder = MonitorSpeechStart.Builder().action(speechEvent.id).text(speechEvent.text).cacheFile(cacheFile?.name).displayText(speechEvent.displayText).length(lengthOfSound)
        EventSystem.send(builder.buildEvent())
    }

    private fun sendMonitorSpeechEnd(lengthOfSound: Int?, speechEndPosition: Int?) {
        val monitorSpeechEnd = MonitorSpeechEnd.Builder()
        monitorSpeechEnd.action(speechEvent.id)
        // stopped is set only when playback ended more than 100 short of the length. For a length
        // of 3000, position 1200 is reported and 2950 is not.
        if (speechEndPosition!! < lengthOfSound!! - 100) {
            monitorSpeechEnd.stopped(speechEndPosition)
        }
        // speaking is cleared and emptyQueue set only when no further request is waiting.
        if (speechQueue.size == 0) {
            speaking = false
            monitorSpeechEnd.emptyQueue(true)
        }
        EventSystem.send(monitorSpeechEnd.buildEvent())
    }

    private fun sendMonitorSpeechMark(name: String? = null, id: String? = null) {
        val monitorSpeechMarkEvent = MonitorSpeechMark.Builder().name(name).action(id)
        EventSystem.send(monitorSpeechMarkEvent.buildEvent())
    }

    private fun sendMonitorSpeechWord(phone: Phone, wordpos: Int) {
        val builder = MonitorSpeechWord.Builder().action(speechEvent.id).word(phone.word).position(wordpos)
        EventSystem.send(builder.buildEvent())
    }

    private fun sendMonitorSpeechProminence(phone: Phone) {
        // Non-prominent phones produce no event.
        if (phone.prominent) {
            val monitorSpeechProminence = MonitorSpeechProminence.Builder().action(speechEvent.id)
            EventSystem.send(monitorSpeechProminence.buildEvent())
        }
    }

    private fun sendActionLipSync(trans: Transcription) {
        // Carries the full transcription and the request id. The agent's MonitorLipSyncStart with
        // that id releases waitForLipSyncStart.
        EventSystem.send(ActionLipSync.Builder().action(speechEvent.id).phones(trans).buildEvent())
    }

}
