package brilato.util

import brilato.event.monitors.MonitorSynthesizerCacheDelete
import brilato.modules.tts.SynthesizerModule
import brilato.records.Transcription

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException

import khttp.structures.files.FileLike

import kotlin.math.sqrt

/**
 * The speech cache: a folder per voice for synthesized speech (<id>.wav and its transcription
 * <id>.pho), and audio/ for audio fetched from URLs.
 */
object SynthesizerUtils {

    private val logger = CommonUtils.getLogger(SynthesizerUtils::class.java)

    /** Length of the audio windows that makeTranscriptionFromFileLike turns into phones, seconds. */
    private const val WINDOW = 0.1f

    /** Phone for a loud window: the open mouth of "a". */
    private const val OPEN_PHONE = "AU"

    val cacheDir: File
        get() = FurhatUtil.getRootDir("speech_cache")

    /**
     * Empties the cache. The voices make their folders again when they next cache.
     */
    fun clearSynthesizerCache(): MonitorSynthesizerCacheDelete {
        cacheDir.deleteRecursively()
        logger.info("Synthesizer cache cleared")
        return MonitorSynthesizerCacheDelete.Builder().buildEvent()
    }

    /**
     * Fetches audio from an http(s) or file URL into the cache, unless it is there already, with
     * its transcription: the one beside it, at the same URL with the extension .pho
     * ("http://host/hello.wav" -> "http://host/hello.pho"), or else one made by the current voice
     * from [speech], the text the audio says. The made one only approximates the audio's timing.
     *
     * @return the cached audio file and transcription file; each null when there is none
     */
    fun fetchAndCacheAudio(audio: String?, speech: String?): Pair<File?, File?> {
        if (audio == null) return Pair(null, null)
        val folder = File(cacheDir, "audio").apply { mkdirs() }
        val id = cacheId(audio)
        val wavFile = fetch(audio, File(folder, "$id.wav")) ?: return Pair(null, null)
        val phoFile = File(folder, "$id.pho")
        val transFile = fetch(audio.replaceFirst(Regex("\\.[^./]*$"), "") + ".pho", phoFile)
            ?: transcribe(speech, phoFile)
        return Pair(wavFile, transFile)
    }

    /**
     * Writes the current voice's transcription of the text to the file.
     *
     * @return the file, or null with no text or no voice
     */
    private fun transcribe(text: String?, file: File): File? {
        val engine = SynthesizerModule.currentEngine
        if (text.isNullOrBlank() || engine == null) return null
        return try {
            Utils.writeTextFile(file, engine.transcribe(text).toJSON())
            file
        } catch (e: IOException) {
            logger.error("Could not write ${file.absolutePath}", e)
            null
        }
    }

    /**
     * A transcription made from the loudness of the audio (WAV, 16-bit) in the file: one phone per
     * tenth of a second, open mouth where the window is at least a third as loud as the loudest,
     * silence elsewhere. It has no words.
     *
     * @return null when the audio can't be read
     */
    fun makeTranscriptionFromFileLike(file: FileLike): Transcription? {
        try {
            val stream = AudioSystem.getAudioInputStream(ByteArrayInputStream(file.contents))
            val format = stream.format
            val bytes = stream.use { it.readBytes() }
            val samples = ByteBuffer.wrap(bytes)
                .order(if (format.isBigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val window = maxOf(1, (format.sampleRate * format.channels * WINDOW).toInt())
            // Root mean square of each window.
            val loudness = (0 until samples.limit() step window).map { from ->
                val to = minOf(from + window, samples.limit())
                sqrt((from until to).sumOf { samples[it].toDouble() * samples[it] } / (to - from))
            }
            val loudest = loudness.maxOrNull() ?: 0.0
            val transcription = Transcription()
            loudness.forEachIndexed { i, level ->
                val phone = if (loudest > 0 && level >= loudest / 3) OPEN_PHONE else Transcription.SILENCE
                transcription.add(phone, null, i * WINDOW, (i + 1) * WINDOW)
            }
            return transcription
        } catch (e: UnsupportedAudioFileException) {
            logger.error("Could not read audio for a transcription", e)
        } catch (e: IOException) {
            logger.error("Could not read audio for a transcription", e)
        }
        return null
    }

    /**
     * Copies the URL's content to the file, unless the file exists.
     *
     * @return the file, or null when the URL can't be read
     */
    private fun fetch(url: String, file: File): File? {
        if (file.exists()) return file
        return try {
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        } catch (e: IOException) {
            logger.debug("Could not fetch $url: $e")
            file.delete()
            null
        }
    }

    /**
     * The URL encoded as a file name; a long one is cut to 100 characters and its hash appended.
     */
    private fun cacheId(url: String): String {
        val id = URLEncoder.encode(url, "UTF-8")
        return if (id.length > 100) id.substring(0, 100) + url.hashCode() else id
    }
}
