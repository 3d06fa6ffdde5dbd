package brilato.modules.asr

import brilato.Runtime
import brilato.asr.RecognitionType
import brilato.audio.AudioDefaults
import brilato.event.Event
import brilato.event.EventSystem
import brilato.event.actions.ActionChangeRecognizer
import brilato.event.actions.ActionConfigCredentialsAzure
import brilato.event.actions.ActionConfigCredentialsGoogle
import brilato.event.actions.ActionConfigRecognizer
import brilato.event.actions.ActionListen
import brilato.event.actions.ActionListenStop
import brilato.event.monitors.MonitorChangeRecognizer
import brilato.event.monitors.MonitorConfigCredentialsAzure
import brilato.event.monitors.MonitorConfigCredentialsGoogle
import brilato.event.monitors.MonitorConfigRecognizer
import brilato.event.monitors.MonitorListenStart
import brilato.event.requests.RequestRecognizer
import brilato.event.responses.ResponseMicrophones
import brilato.event.responses.ResponseRecognizer
import brilato.event.senses.SenseSkillTerminated
import brilato.event.senses.SenseSpeech
import brilato.event.senses.SenseSpeechDirection
import brilato.event.senses.SenseSpeechEnd
import brilato.event.senses.SenseTypingEnd
import brilato.event.senses.SenseTypingStart
import brilato.event.senses.SenseUserStatus
import brilato.flow.kotlin.util.CloudLoggerCredentials
import brilato.modules.asr.providers.google.GoogleCallback
import brilato.modules.asr.providers.google.GoogleRecognizer
import brilato.records.Record
import brilato.util.FurhatUtil
import brilato.util.Language
import brilato.util.PropertiesFile

import java.security.KeyPairGenerator
import java.util.Base64

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The listening jobs, through the modules as the main starts them. There is no internet here, so
 * the cloud recognizers end in their own no-internet or connection-error paths.
 */
class ListeningJobsTest {

    private fun <T : Event> ask(event: Event, type: Class<T>): T =
        Runtime.mark().let { from -> EventSystem.send(event); Runtime.await(type, from) }

    private fun useRecognizer(name: String) =
        ask(ActionChangeRecognizer().apply { recognizerName = name }, MonitorChangeRecognizer::class.java).success

    private fun recognizerProperties() = PropertiesFile("recognizer.properties")

    /** A well-formed Google service account key, its RSA key made here; it reaches nothing. */
    private fun googleCredentials(): String {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val pem = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(key.encoded)
        return JSONObject(mapOf("type" to "service_account", "project_id" to "p", "private_key_id" to "k",
            "private_key" to "-----BEGIN PRIVATE KEY-----\n$pem\n-----END PRIVATE KEY-----\n",
            "client_email" to "listen@p.iam.gserviceaccount.com", "client_id" to "1",
            "token_uri" to "https://oauth2.googleapis.com/token")).toString()
    }

    /** Listens once and returns the failure it ends with, after MonitorListenStart and SenseSpeechEnd. */
    private fun listenFails(): SenseSpeech {
        val from = Runtime.mark()
        val listen = ActionListen()
        EventSystem.send(listen)
        Runtime.await(MonitorListenStart::class.java, from)
        Runtime.await(SenseSpeechEnd::class.java, from, 30000) { it.action == listen.id }
        return Runtime.await(SenseSpeech::class.java, from, 30000) { it.action == listen.id && it.type == RecognitionType.FAILED }
    }

    @Test
    fun `a Google listen ends in the no-internet failure`() {
        useRecognizer("Google")
        ask(ActionConfigCredentialsGoogle().apply { jsonCredentials = "" }, ResponseRecognizer::class.java)
        assertTrue("No internet" in listenFails().text)
    }

    @Test
    fun `Azure without keys leaves the module working, with keys fails for no internet, and a stop ends a listen quietly`() {
        ask(ActionConfigCredentialsAzure(), ResponseRecognizer::class.java)
        assertTrue(useRecognizer("Azure"))
        // The Speech SDK refuses the empty key; the listen is dropped and the module goes on.
        ask(ActionListen(), MonitorListenStart::class.java)
        assertEquals("Azure", ask(RequestRecognizer(), ResponseRecognizer::class.java).activeRecognizer)

        ask(ActionConfigCredentialsAzure().apply { azureKey = "0123456789abcdef0123456789abcdef"; azureRegion = "westeurope" },
            ResponseRecognizer::class.java)
        assertTrue("No internet" in listenFails().text)

        val from = Runtime.mark()
        val listen = ActionListen()
        EventSystem.send(listen)
        EventSystem.send(ActionListenStop())
        Thread.sleep(1500)
        assertTrue(Runtime.all(SenseSpeech::class.java, from).none { it.action == listen.id })
        useRecognizer("Google")
    }

    @Test
    fun `the recognizer is configured and reported`() {
        val config = Record.mapper.readValue("""{"language": ["sv-SE", "en-US"], "phrases": ["fika"], "interimResults": true}""",
            ActionConfigRecognizer::class.java)
        val state = ask(config, MonitorConfigRecognizer::class.java).state!!
        val reported = ask(RequestRecognizer(), ResponseRecognizer::class.java)
        for (it in listOf(state, reported)) {
            assertEquals(Language.SWEDISH, it.language)
            assertEquals(listOf("fika"), it.phrases)
            assertTrue(it.interimResults)
        }
        ask(Record.mapper.readValue("""{"language": ["en-US"], "interimResults": false}""", ActionConfigRecognizer::class.java),
            MonitorConfigRecognizer::class.java)
    }

    @Test
    fun `a change of recognizer is saved for the next start and keeps the configured languages`() {
        ask(Record.mapper.readValue("""{"language": ["sv-SE"]}""", ActionConfigRecognizer::class.java), MonitorConfigRecognizer::class.java)
        var from = Runtime.mark()
        EventSystem.send(ActionChangeRecognizer().apply { recognizerName = "Azure" })
        assertTrue(Runtime.await(MonitorChangeRecognizer::class.java, from).success)
        assertEquals("Azure", Runtime.await(ResponseRecognizer::class.java, from).activeRecognizer)
        assertEquals("Azure", recognizerProperties().getString(RecognizerModule.PROP_ACTIVE_RECOGNIZER))
        assertEquals(listOf(Language.SWEDISH), RecognizerModule.recognizer.languages)

        from = Runtime.mark()
        EventSystem.send(ActionChangeRecognizer().apply { recognizerName = "Parrot" })
        assertFalse(Runtime.await(MonitorChangeRecognizer::class.java, from).success)
        assertEquals("Azure", Runtime.await(ResponseRecognizer::class.java, from).activeRecognizer)
        useRecognizer("Google")
        ask(Record.mapper.readValue("""{"language": ["en-US"]}""", ActionConfigRecognizer::class.java), MonitorConfigRecognizer::class.java)
    }

    @Test
    fun `Google and Azure credentials are saved and reported`() {
        val google = googleCredentials()
        var from = Runtime.mark()
        EventSystem.send(ActionConfigCredentialsGoogle().apply { jsonCredentials = google })
        assertTrue(Runtime.await(MonitorConfigCredentialsGoogle::class.java, from).succesfulSave)
        assertEquals(google, Runtime.await(ResponseRecognizer::class.java, from).googleCredentials)
        assertEquals(google, FurhatUtil.getRootDir("properties/google_credentials.json").readText())

        from = Runtime.mark()
        EventSystem.send(ActionConfigCredentialsAzure().apply { azureKey = "key-1"; azureRegion = "northeurope" })
        assertTrue(Runtime.await(MonitorConfigCredentialsAzure::class.java, from).succesfulSave)
        val state = Runtime.await(ResponseRecognizer::class.java, from)
        assertEquals("key-1" to "northeurope", state.azureKey to state.azureRegion)
        assertEquals("key-1", recognizerProperties().getString(RecognizerModule.PROP_AZURE_KEY))
    }

    @Test
    fun `a typed message is heard as the answer to the last listen`() {
        useRecognizer("Google")
        val listen = ActionListen()
        val from = Runtime.mark()
        EventSystem.send(listen)
        Runtime.await(MonitorListenStart::class.java, from)
        EventSystem.send(SenseTypingStart())
        EventSystem.send(SenseTypingEnd().apply { messageText = "hello there" })
        val heard = Runtime.await(SenseSpeech::class.java, from) { it.text == "hello there" }
        assertEquals(listen.id, heard.action)
        assertEquals(1.0f, heard.conf)
    }

    @Test
    fun `an enabled log keeps the events and the audio of a stream under logs, until the skill ends`() {
        useRecognizer("Google")
        ask(ActionConfigCredentialsGoogle().apply { jsonCredentials = googleCredentials() }, ResponseRecognizer::class.java)
        val session = "L6-${System.currentTimeMillis()}"
        val config = ActionConfigRecognizer().apply {
            logEnabled = true; logSessionName = session; logSessionTime = 60
            logToCloud = CloudLoggerCredentials("AKEXAMPLE", "secret", "eu-west-1", "logs-bucket")
        }
        ask(config, MonitorConfigRecognizer::class.java)
        val processor = (RecognizerModule.recognizer as GoogleRecognizer).processor

        // What ActionListen starts once Google is reachable: a stream on the client made from the
        // credentials, which fails to connect here.
        fun stream(id: String) {
            val from = Runtime.mark()
            processor.initRecognition(AudioDefaults.DEFAULT_AUDIO_FORMAT,
                GoogleCallback(SenderForListeningEvents("nobody", id, language = Language.ENGLISH_US)))
            Runtime.await(SenseSpeechEnd::class.java, from, 30000) { it.action == id }
        }
        stream("L6a")
        // The module takes its events in order: once it answers, the stop and the skill's end are handled.
        EventSystem.send(ActionListenStop())
        EventSystem.send(SenseSkillTerminated())
        ask(RequestRecognizer(), ResponseRecognizer::class.java)
        val log = FurhatUtil.getRootDir("logs/$session/recognizer.log")
        val text = log.readText()
        assertTrue("ERROR" in text)
        val wav = FurhatUtil.getRootDir("logs/$session/" + text.substringAfter("FILE\t").substringBefore("\n"))
        // The audio heard before the error came back; the stream fails fast here, so it may be none.
        assertEquals("RIFF", String(wav.readBytes().copyOf(4)))

        stream("L6b")
        assertEquals(text, log.readText())

        // A log that can't be opened (a file stands where its folder goes) is dropped.
        val blocked = FurhatUtil.getRootDir("logs/$session-blocked").apply { writeText("") }
        RecognizerLogger().apply { startLogging(blocked.name, 60, null); logEvent("STARTING_STREAMING") }
    }

    @Test
    fun `a ReSpeaker microphone adds the direction of speech, the current user's when no device answers`() {
        useRecognizer("Google")
        fun microphone(name: String) = RecognizerModule.microphonesChanged(ResponseMicrophones.Builder().microphone(name).buildEvent())
        microphone("ReSpeaker 4 Mic Array")
        assertTrue(RecognizerModule.directionOfArrivalMonitor != null)
        EventSystem.send(SenseUserStatus().apply { current = "anna"; engaged = listOf("anna") })
        val from = Runtime.mark()
        assertEquals("anna", listenFails().userId)
        assertEquals("anna", Runtime.await(SenseSpeechDirection::class.java, from).userId)
        EventSystem.send(SenseUserStatus().apply { current = "nobody" })
        microphone("Default")
        assertTrue(RecognizerModule.directionOfArrivalMonitor == null)
    }
}
