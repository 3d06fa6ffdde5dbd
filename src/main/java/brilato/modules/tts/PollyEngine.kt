/*
 * Speaks text through Amazon Polly for one AmazonVoice and returns both a lip-sync transcription
 * and a raw PCM audio stream. synthesize first calls transcribe, which asks Polly for viseme and
 * word speech marks as newline-separated JSON, and then sends a second request for 16 kHz PCM
 * audio. The two requests share textType. getTranscriptionStream sets it to SSML and drops to
 * plain text when Polly rejects the SSML, and the audio request reuses whatever it left. A fixed
 * table turns Polly visemes into phoneme codes.
 */
package brilato.modules.tts

import com.amazonaws.SdkClientException
import com.amazonaws.services.polly.AmazonPolly
import com.amazonaws.services.polly.model.InvalidSsmlException
import com.amazonaws.services.polly.model.OutputFormat
import com.amazonaws.services.polly.model.SpeechMarkType
import com.amazonaws.services.polly.model.SynthesizeSpeechRequest
import com.amazonaws.services.polly.model.TextType

import brilato.records.Transcription
import brilato.util.CommonUtils
import brilato.util.Pair

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern

import javax.sound.sampled.AudioFormat

import kotlin.text.Charsets

import org.json.JSONObject

class PollyEngine(private val voice: AmazonVoice,
                  private val client: AmazonPolly
) : SynthesizerEngine {

    /**
     * Shared by the two requests of one synthesize call; it is reset to Ssml at the start of every
     * transcription request, so a plain-text fallback lasts for that one sentence only.
     */
    private var textType = TextType.Ssml
    /**
     * 16 kHz, 16-bit, mono, signed, little-endian; the rate matches the "16000" sent with the
     * audio request.
     */
    private val audioFormat: AudioFormat = AudioFormat(16000f, 16, 1, true, false)

    @Throws(IOException::class)
    override fun synthesize(inputText: String, file: File): Pair<Transcription, InputStream> {
        val transcription: Transcription
        try {
            // Runs before the audio request because it sets textType, so both requests send the
            // text the same way.
            transcription = transcribe(inputText)
        } catch (error: SdkClientException) {
            // Only SDK errors from the transcription request are turned into IOException here.
            throw IOException("Amazon returned an error: " + error.message)
        }

        val request = SynthesizeSpeechRequest()
                .withOutputFormat(OutputFormat.Pcm)
                .withSampleRate("16000")
                .withTextType(textType)
                .withVoiceId(voice.voiceId)
                .withEngine(voice.amazonEngine)
                .withText(getTypedText(inputText))

        // The audio stream is returned unread, so reading and closing it is left to the caller.
        val result = client.synthesizeSpeech(request)
        return Pair(transcription, result.audioStream)
    }

    private fun getTypedText(str : String) : String{
        // For example, "Hi" is sent as "<speak>Hi</speak>" under Ssml and as "Hi" under Text.
        return if(textType == TextType.Ssml) { "<speak>$str</speak>"} else str
    }

    override fun transcribe(text: String): Transcription {
        val transcription = Transcription()
        val jsonOutputStream = getTranscriptionStream(text)
        val transcriptionJSON = jsonOutputStream.toByteArray().toString(Charsets.UTF_8)

        // Polly returns one JSON object per line; the pattern accepts both line endings, and blank
        // lines are skipped below.
        val json = newLineSplitter.split(transcriptionJSON)
        var word : String? = ""
        for (i in json.indices) {
            if ("" == json[i]) {
                logger.debug("Empty json line in this transcription. i :$i")
                continue
            }
            val jsonObject = JSONObject(json[i])
            val type = jsonObject.getString("type")
            // A word mark only stores its text. The next viseme carries it, and word is then set
            // to null, so only the first viseme of each word is tagged. Visemes before any word
            // mark carry the empty start value.
            if (type == "word") {
                word = jsonObject.getString("value")
            } else {
                //There is no endTime in the amazon transcription, so we have to guess
                val endTime: Float
                // The end time is the start of the next mark, whatever its type. For example, a
                // viseme at 120 ms followed by a mark at 180 ms spans 0.12 to 0.18 s, and a last
                // viseme at 900 ms ends at 0.95 s.
                endTime = if (i + 1 < json.size) {
                    JSONObject(json[i + 1]).getInt("time") / 1000f
                } else {
                    //No more times, just add a small number
                    (JSONObject(json[i]).getInt("time") + 50) / 1000f
                }
                val startTime = jsonObject.getInt("time") / 1000f
                val pollyViseme = jsonObject.getString("value")
                val phoneme = convertVisemeToPhoneme(pollyViseme)

                transcription.add(phoneme, word, startTime, endTime)
                word = null
            }
        }
        return transcription
    }

    private fun getTranscriptionStream(text: String) : ByteArrayOutputStream {
        textType = TextType.Ssml

        val request = SynthesizeSpeechRequest()
                .withOutputFormat(OutputFormat.Json)
                .withVoiceId(voice.voiceId)
                .withEngine(voice.amazonEngine)
                .withTextType(textType)
                .withText(getTypedText(text))
                .withSpeechMarkTypes(SpeechMarkType.Viseme, SpeechMarkType.Word)
        val result =
                try {
                    client.synthesizeSpeech(request)
                } catch (exception: InvalidSsmlException) {
                    logger.warn("Invalid ssml passed to amazon polly, treating entire sentence as plain text.")
                    textType = TextType.Text
                    // Resends the same request as plain text, and Text stays in textType for the
                    // audio request.
                    request.withTextType(textType).withText(getTypedText(text))
                    client.synthesizeSpeech(request)
                }

        // Reads the whole speech-mark response into memory in 2048-byte chunks; read returns -1 at
        // the end, which stops the loop, and use closes the SDK stream.
        val buf = ByteArray(2048)
        val jsonOutputStream = ByteArrayOutputStream()
        result.audioStream.use { stream ->
            var ch: Int
            while ((stream.read(buf)).also { ch = it } > 0) {
                jsonOutputStream.write(buf, 0, ch)
            }
        }
        return jsonOutputStream
    }

    private fun convertVisemeToPhoneme(viseme: String): String {
        // Several visemes share a phoneme, e.g. "p", "0" and "B" all give "B". "sil" and any
        // unlisted viseme give "_s", so an unexpected viseme is logged rather than failing the
        // transcription.
        when (viseme) {
            "a" -> return "AU"
            "e" -> return "EI"
            "f" -> return "F"
            "i" -> return "J"
            "k" -> return "G"
            "o" -> return "EU"
            "p" -> return "B"
            "r" -> return "RA"
            "s" -> return "S"
            "t" -> return "D"
            "u" -> return "W"
            "i:" -> return "IYX"
            "@" -> return "AX"
            "O" -> return "AO"
            "E" -> return "EH"
            "E:" -> return "EHX"
            "S" -> return "JH"
            "T" -> return "DH"
            "0" -> return "B"
            "X" -> return "W"
            "J" -> return "J"
            "B" -> return "B"
            "sil" -> return "_s"
            else -> {
                logger.warn("No mapping from {} to phoneme", viseme)
                return "_s"
            }
        }
    }

    override fun getVoice(): SynthesizerVoice {
        return voice
    }

    override fun getAudioFormat(): AudioFormat {
        return audioFormat
    }

    companion object {
        /**
         * Matches both \n and \r\n.
         */
        private val newLineSplitter = Pattern.compile("\\r?\\n")
        private val logger = CommonUtils.getLogger(PollyEngine::class.java)
    }

}
