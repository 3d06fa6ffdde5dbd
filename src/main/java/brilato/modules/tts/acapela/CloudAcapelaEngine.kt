/*
 * Synthesizes speech through the Acapela VaaS web service for one voice. synthesize posts the
 * text, receives raw 16-bit 22050 Hz mono PCM, wraps a copy in a WAVE container to build a
 * transcription, and returns that transcription with a stream over the raw response bytes. Network
 * and server failures reach the caller as IOException.
 */
package brilato.modules.tts.acapela

import brilato.modules.tts.SynthesizerEngine
import brilato.modules.tts.SynthesizerVoice
import brilato.records.Transcription
import brilato.util.CommonUtils
import brilato.util.Pair
import brilato.util.SynthesizerUtils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.UnknownHostException

import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

import khttp.post
import khttp.structures.files.FileLike

import org.apache.logging.log4j.Logger

import java.io.File

class CloudAcapelaEngine(private val voice: SynthesizerVoice) : SynthesizerEngine {
    override fun getVoice(): SynthesizerVoice = voice

    override fun synthesize(text: String, file: File): Pair<Transcription?, InputStream> {

        try {
            // khttp sends params as query-string parameters of this POST, credentials included.
            val response = post(
                    VAAS_URL,
                    params = mapOf(
                            "cl_login" to VAAS_LOGIN,
                            "cl_app" to VAAS_APP,
                            "cl_pwd" to VAAS_PASSWORD,
                            "req_voice" to voice.name,
                            "req_text" to text,
                            "req_snd_type" to "RAW",
                            "req_asw_type" to "STREAM"
                    ))
            if (response.statusCode != 200) throw IOException("Acapela server denied request, error code = ${response.statusCode}")

            val fileLike = convertAudioToFileLike(response.content)
            val transcription = SynthesizerUtils.makeTranscriptionFromFileLike(fileLike)

            // A null transcription becomes an IOException; the returned stream carries the raw
            // PCM, not the WAVE built in convertAudioToFileLike.
            return transcription?.let {
                Pair(transcription, ByteArrayInputStream(response.content))
            } ?: throw IOException("Could not create transcription")

        } catch (unknownHost: UnknownHostException) {
            logger.warn("Unable to speak, can't connect to $VAAS_URL")
            throw IOException("Could not connect to acapela server")
        }
    }

    override fun getAudioFormat(): AudioFormat {
        // 22050 Hz, 16-bit, mono, signed, little-endian, so each frame is 2 bytes.
        return AudioFormat(22050.0F, 16, 1, true, false)
    }

    internal fun convertAudioToFileLike(content: ByteArray): FileLike {
        // Working on a copy leaves response.content untouched for the stream that synthesize
        // returns.
        val contentArray = content.copyOf()
        val contentAsStream = ByteArrayInputStream(contentArray)
        // For example, 44100 response bytes give 22050 frames, one second of audio.
        val contentLength = (contentArray.size / getAudioFormat().frameSize).toLong()
        val audioInputStream = AudioInputStream(contentAsStream, getAudioFormat(), contentLength)
        val audioOutputStream = ByteArrayOutputStream()
        // Writing as WAVE puts a header in front of the PCM samples, so
        // makeTranscriptionFromFileLike receives a complete wave file.
        AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, audioOutputStream)
        val wavContent = audioOutputStream.toByteArray()
        return FileLike("file", wavContent)
    }

    companion object {
       private const val VAAS_LOGIN = "<VAAS_LOGIN>"
       private const val VAAS_APP = "<VAAS_APP_ID>"
        private const val VAAS_PASSWORD = "<VAAS_PASSWORD>"
        const val VAAS_URL = "https://vaas.acapela-group.com/Services/Synthesizer/"
        private val logger: Logger = CommonUtils.getLogger(CloudAcapelaEngine::class.java)
    }
}
