/*
 * Plays a PCM stream on the current speaker through one shared SourceDataLine on a background
 * thread, and caches what it played to a file. Callers first call preparePlayAsync, which stops
 * any running playback, opens the line on first use and builds a SoundPlayerThread, and then call
 * playAsync to start it. The volatile playing flag is the stop signal: stop clears it and waits
 * for the thread, which checks it between reads. When playback ends, the thread reports the number
 * of bytes written to the line through the callback.
 */
package brilato.modules.tts

import brilato.audio.Sound
import brilato.audio.Speaker
import brilato.util.BlockingByteQueue
import brilato.util.CommonUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine

class SoundPlayer {
    private val logger = CommonUtils.getLogger(SoundPlayer::class.java)
    /**
     * An unstarted plain Thread until the first preparePlayAsync, so isPlaying is false before
     * then.
     */
    private var playThread: Thread = Thread()
    /**
     * Speaker the line was opened for; it is compared by identity so that the line is reopened
     * when the device changes.
     */
    private lateinit var lastSpeakerInfo: Mixer.Info
    @Volatile
    private var playing = false
    fun isPlaying(): Boolean {
        return playThread is SoundPlayerThread && playThread.isAlive
    }

    /**
     * The join means that once stop returns, the previous thread has finished, including its
     * callback.
     */
    fun stop() {
        playing = false
        if (isPlaying()) {
            try {
                playThread.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    fun preparePlayAsync(audioStream: InputStream, audioFormat: AudioFormat, cacheFile: File, length: Int?, callBack: (Int?) -> Unit) {
        stop()
        // The line is opened here only the first time. Later changes of format or speaker are
        // handled in SoundPlayerThread's init, which runs before playThread is replaced.
        if (!::sourceDataLine.isInitialized) {
            lastSpeakerInfo = Speaker.getCurrentInfo()
            sourceDataLine = AudioSystem.getSourceDataLine(audioFormat, lastSpeakerInfo)
            sourceDataLine.open(audioFormat)
        }
        playThread = SoundPlayerThread(audioStream, audioFormat, cacheFile, callBack, length)
    }

    fun playAsync() {
        // A thread starts only once, so each play needs its own preparePlayAsync. The flag is set
        // here, before the thread runs, so a stop right after this call is not lost.
        playing = true
        playThread.start()
    }

    private lateinit var sourceDataLine: SourceDataLine

    inner class SoundPlayerThread(private val audioStream: InputStream,
                                  private val audioFormat: AudioFormat,
                                  private val cacheFile: File,
                                  private val callBack: (Int?) -> Unit,
                                  private val playLength: Int?) : Thread("SoundPlayer") {

        /**
         * Bytes are read from the stream in 240-byte pieces and buffered in the queue, so the line
         * always receives whole 240-byte blocks.
         */
        private val audioStreamBuffer = ByteArray(240)
        private val queueBuffer = ByteArray(240)
        private val cacheByteArray = ByteArrayOutputStream()
        private val streamByteQueue = BlockingByteQueue()


        init {
            try {
                val speakerInfo = Speaker.getCurrentInfo()
                // Reopens the line only for a different format, or for a speaker object other than
                // the one the line was opened for.
                if (!sourceDataLine.format.matches(audioFormat) || lastSpeakerInfo !== speakerInfo) {
                    logger.debug("Playing new sound with different format. Opening new sourceDataLine.")
                    sourceDataLine.close()
                    sourceDataLine = AudioSystem.getSourceDataLine(audioFormat, speakerInfo)
                    sourceDataLine.open(audioFormat)
                    lastSpeakerInfo = speakerInfo
                }
            } catch (e: LineUnavailableException) {
                logger.warn("Line unavailable!!", e)
            }
        }

        override fun run() {
            var endPos = 0
            try {
                sourceDataLine.start()
                var readBytes: Int = audioStream.read(audioStreamBuffer)
                while (readBytes > 0 && playing) {
                    streamByteQueue.write(audioStreamBuffer, 0, readBytes)

                    // Leftover bytes wait in the queue for the next read. Trailing bytes that
                    // never fill a block are neither played nor counted: a 1000-byte stream plays
                    // four blocks, so endPos is 960 and 40 bytes remain.
                    while (streamByteQueue.available() >= queueBuffer.size) {
                        streamByteQueue.read(queueBuffer)
                        endPos += queueBuffer.size
                        sourceDataLine.write(queueBuffer, 0, queueBuffer.size)

                        // Bytes are kept only while no cache file exists, so a sound that is
                        // already cached is not collected again.
                        if (!cacheFile.exists()) {
                            cacheByteArray.write(queueBuffer, 0, queueBuffer.size)
                        }

                    }
                    readBytes = audioStream.read(audioStreamBuffer)
                }

                // drain blocks until the queued audio has played, so the callback comes after the
                // sound ends.
                sourceDataLine.drain()
                sourceDataLine.stop()
                // A stopped playback is not cached, because only part of the sound was collected.
                if (playing && !cacheFile.exists()) {
                    cacheSoundFile(cacheByteArray)
                }
                // Also runs after stop, with the bytes played so far.
                callBack.invoke(endPos)

            } catch (e: IOException) {
                logger.warn("Problem runnig speech thread", e)
                // A failed read ends the playback with what was played, so the caller stops waiting.
                sourceDataLine.stop()
                callBack.invoke(endPos)
            }
            // Cleared on every exit path, both normal end and IOException.
            playing = false
        }

        private fun cacheSoundFile(outputStream: ByteArrayOutputStream) {
            val cachedSound = Sound(outputStream.toByteArray(), audioFormat)
            try {
                cachedSound.save(cacheFile)
            } catch (e: IOException) {
                logger.error("Could not save " + cacheFile.absolutePath)
            }

        }
    }
}
