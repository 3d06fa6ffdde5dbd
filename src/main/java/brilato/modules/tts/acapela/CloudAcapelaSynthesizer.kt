/*
 * Provides the Acapela cloud voice list and an engine per voice. fetchVoicesJSONFromCloud
 * downloads the voice catalogue, loadVoicesFromJson turns each entry into a SynthesizerVoice
 * through makeVoice and appends it to voiceList, and getVoices hands out copies of that list.
 * Voices appear only after loadVoicesFromJson has run; calling it twice adds duplicates.
 */
package brilato.modules.tts.acapela

import brilato.event.InitializationException
import brilato.modules.tts.Synthesizer
import brilato.modules.tts.SynthesizerEngine
import brilato.modules.tts.SynthesizerVoice
import brilato.util.BadLanguageException
import brilato.util.CommonUtils
import brilato.util.Gender
import brilato.util.Language

import java.net.UnknownHostException

import org.apache.logging.log4j.Logger
import org.json.JSONObject

class CloudAcapelaSynthesizer @Throws(InitializationException::class) constructor() : Synthesizer {
    
    override fun getVoices(): ArrayList<SynthesizerVoice> {
        // Returns a copy, so callers cannot alter voiceList.
        return ArrayList(voiceList)
    }
    
    override fun getEngine(voice: SynthesizerVoice): SynthesizerEngine = CloudAcapelaEngine(voice)
    
    fun fetchVoicesJSONFromCloud(): JSONObject {
        try {
            // The query keeps to HQ voices at 22050 Hz, the rate that CloudAcapelaEngine's audio
            // format uses.
            val response = khttp.get(url = "https://vaas.acapela-group.com/Services/Voices.json?technology=HQ&frequency=22050")
            if (response.statusCode != 200) {
                throw InitializationException("Could not load voices, vaas response code : ${response.statusCode}")
            }

            val str = String(response.content, Charsets.UTF_8)
            return JSONObject(str)
        } catch (e: UnknownHostException) {
            throw InitializationException("Could not load voices, ${e.message}")
        }
    }
    
    fun loadVoicesFromJson(jsonObj: JSONObject) {
        
        // Each top-level key is taken as a voice name; values that are not JSON objects are
        // skipped without a log.
        for (voiceKey in jsonObj.keySet()) {
            jsonObj.optJSONObject(voiceKey)?.let {

                makeVoice(voiceKey, it)?.let {
                    voiceList += it
                } ?: logger.warn("Could not add $voiceKey, bad JSON data")
            }
        }
    }
    
    fun makeVoice(name: String, jsonObj: JSONObject): SynthesizerVoice? {
        // Both keys are required, otherwise null is returned; a gender other than F or M becomes
        // NEUTRAL.
        if (jsonObj.has("gender") && jsonObj.has("language_locale")) {
            
            val gender = when(jsonObj.getString("gender")) {
                "F" -> Gender.FEMALE
                "M" -> Gender.MALE
                else -> Gender.NEUTRAL
            }

            // Underscores become hyphens, so en_US becomes en-US; an unparsable tag falls back to
            // English US.
            val languageTag = jsonObj.getString("language_locale").replace("_","-")
            val language = try {
                Language(languageTag)
            } catch (badLang : BadLanguageException) {
                logger.warn("$name : could not decode language code ($languageTag), using English US instead")
                Language.ENGLISH_US
            }

            return SynthesizerVoice(this, name, gender, language, true)

        } else {
            return null
        }
    }
    
    private val voiceList = ArrayList<SynthesizerVoice>()

    override fun getName(): String = "Acapela Cloud"
    
    companion object {
        private val logger: Logger = CommonUtils.getLogger(CloudAcapelaSynthesizer::class.java)
    }

}
