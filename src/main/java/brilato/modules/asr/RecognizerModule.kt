/*
 * Keeps one active speech recognizer and switches it between the Azure and Google providers by
 * name, storing that name and the Azure key and region in a properties file. init registers for
 * microphone changes and builds the recognizer from the stored name; after that, event handlers
 * change its languages, phrases and logging, and start or stop recognition. The recognizer setter
 * moves the microphone's audio listener, so every replacement goes through it. Languages, interim
 * results, the current user and the direction-of-arrival monitor are module state that handlers
 * read when a listen starts.
 */
package brilato.modules.asr

import brilato.asr.ASRProvider
import brilato.audio.MicrophoneModule
import brilato.event.EventModule
import brilato.event.EventSystem
import brilato.event.ReactToEvent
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
import brilato.event.senses.SenseTypingEnd
import brilato.event.senses.SenseTypingStart
import brilato.event.senses.SenseUserStatus
import brilato.event.senses.SenseUsers
import brilato.modules.asr.providers.azure.AzureRecognizer
import brilato.modules.asr.providers.google.GoogleRecognizer
import brilato.records.Location
import brilato.records.User
import brilato.server.MicrophonesChangedListener
import brilato.util.CommonUtils
import brilato.util.Language
import brilato.util.PropertiesFile

object RecognizerModule : EventModule(), MicrophonesChangedListener {

    private val logger = CommonUtils.getLogger(RecognizerModule::class.java)

    private const val RECOGNIZER_PROPERTIES_FILENAME = "recognizer.properties"
    /**
     * Property keys; the active recognizer entry holds the raw name given to
     * setRecognizerFromString, and nameOfActiveRecognizer reads it back.
     */
    const val PROP_ACTIVE_RECOGNIZER = "active_recognizer"
    const val PROP_AZURE_KEY = "azure_key"
    const val PROP_AZURE_REGION = "azure_region"

    internal var microphoneModule = MicrophoneModule

    internal var recognizerProps = PropertiesFile(RECOGNIZER_PROPERTIES_FILENAME)

    // Replacing the recognizer moves the microphone's audio listener over to the new one
    internal var recognizer: AutomaticSpeechRecognizer = AzureRecognizer("" to "")
        set(value) {
            // Inside the setter `recognizer` still returns the old instance until `field` is
            // assigned, so the old one is detached and closed first and the new one is attached
            // afterwards.
            microphoneModule.microphone.removeAudioListener(recognizer)
            recognizer.close()
            field = value
            microphoneModule.microphone.addAudioListener(recognizer)
        }

    /**
     * Handlers read index 0 as the primary language, so this list must never be empty;
     * reactToActionConfigRecognizer only replaces it with a non-empty list.
     */
    internal var languages: List<Language> = listOf(Language.ENGLISH_US)


    /**
     * Module-wide default, used when an ActionListen does not set interimResults itself.
     */
    private var interimResults = false

    private var typing = false
    /**
     * Id of the latest ActionListen; a typed message is reported as the answer to it, and it stays
     * null until the first listen.
     */
    private var lastActionID: String? = null


    /**
     * Set by SenseUserStatus and attached to speech events; it stays User.NOBODY_ID until the
     * first status arrives.
     */
    private var currentUser: String = User.NOBODY_ID

    private var knownUsers: List<User> = ArrayList()

    internal var directionOfArrivalMonitor: DirectionOfArrivalMonitor? = null

    /**
     * Snapshot of the whole configuration, sent on request and after every config or credential
     * change. Missing Azure properties come out as empty strings.
     */
    private fun getRecognizerState(): ResponseRecognizer {
        return ResponseRecognizer.Builder()
                .language(languages[0])
                .phrases(recognizer.phraseList)
                .activeRecognizer(recognizer.name)
                .interimResults(interimResults)
                .azureKey(recognizerProps.getString(PROP_AZURE_KEY, ""))
                .azureRegion(recognizerProps.getString(PROP_AZURE_REGION, ""))
                .googleCredentials(GoogleRecognizer.getCredentials())
                .azureAcceptedRegions(AzureRecognizer.getRegions())
                .buildEvent()
    }

    override fun init() {
        microphoneModule.addMicrophonesChangedListener(this)
        setRecognizerFromString(nameOfActiveRecognizer)
    }

    /**
     * Falls back to "Google" when no active recognizer has been stored.
     */
    internal val nameOfActiveRecognizer: String
        get() = recognizerProps.getString(PROP_ACTIVE_RECOGNIZER, "Google")


    /**
     * Get the ASR provider from a name.
     * @param recognizerName: The name of the recognizer.
     * @return The matching provider, or null if the name matches none.
     */
    internal fun getASRProviderFromString(recognizerName: String): ASRProvider? {
        // Case-insensitive substring checks come first and "azure" is tested before "google", so
        // "Azure-Google" gives AZURE and "myGoogleASR" gives GOOGLE. Only when neither matches is
        // the upper-cased name tried as an exact enum constant; an unknown name is logged and
        // gives null.
        return when {
            recognizerName.containsIgnoreCase("azure") -> ASRProvider.AZURE
            recognizerName.containsIgnoreCase("google") -> ASRProvider.GOOGLE
            else -> {
                try {
                    ASRProvider.valueOf(recognizerName.toUpperCase())
                } catch (iae: IllegalArgumentException) {
                    logger.warn("Recognizer with name $recognizerName, cannot be converted to recognizer.")
                    null
                }
            }
        }
    }

    /**
     * Set the recognizer from a name.
     * @param recognizerName: The name of the recognizer.
     * @return True if setting the recognizer succeeded, false otherwise.
     */
    private fun setRecognizerFromString(recognizerName: String): Boolean {
        val recognizerType = getASRProviderFromString(recognizerName)

        if (recognizerType != null) {
            // The phrases are read before the assignment because the setter closes the old
            // recognizer.
            val oldPhrases = recognizer.phraseList
            // As a `when` expression this must cover every ASRProvider value to compile. An Azure
            // recognizer takes the stored key and region at construction time.
            recognizer = when (recognizerType) {
                ASRProvider.GOOGLE -> GoogleRecognizer()
                ASRProvider.AZURE -> AzureRecognizer(recognizerProps.getString(PROP_AZURE_KEY, "") to recognizerProps.getString(PROP_AZURE_REGION, ""))
            }
            recognizer.phraseList = oldPhrases
            // The configured languages are carried over as well.
            recognizer.languages = languages

            logger.debug("Changed recognizer to $recognizerName")
            // The name is saved as passed, so "my-azure" is stored and maps to AZURE again on the
            // next init.
            recognizerProps.put(PROP_ACTIVE_RECOGNIZER, recognizerName)
            recognizerProps.save()
            return true
        }
        // An unknown name leaves both the recognizer and the stored name unchanged.
        return false
    }

    /**
     * Location handed to a newly created direction-of-arrival monitor.
     */
    private var micLocation: Location = ResponseMicrophones.getMicrophoneLocation()

    override fun microphonesChanged(event: ResponseMicrophones) {
        // The location is stored before the monitor is updated, so a monitor created here gets the
        // new location.
        micLocation = event.location
        if (directionOfArrivalMonitorShouldBeUpdated(event.microphone)) {
            updateDirectionOfArrivalMonitor()
        }
        microphoneModule.microphone.addAudioListener(recognizer)
    }

    /**
     * True exactly when the two sides disagree. A direction-of-arrival microphone with no monitor
     * gives true, and so does a monitor whose microphone no longer qualifies. Both present or both
     * absent gives false.
     */
    internal fun directionOfArrivalMonitorShouldBeUpdated(microphoneName: String?) =
            DirectionOfArrivalMonitor.isDirectionOfArrivalMicrophone(microphoneName) xor (directionOfArrivalMonitor != null)

    /**
     * Toggles between monitor and no monitor. Callers check
     * directionOfArrivalMonitorShouldBeUpdated first so that a toggle never undoes the wanted
     * state.
     */
    internal fun updateDirectionOfArrivalMonitor() {
        if (directionOfArrivalMonitor == null) {
            directionOfArrivalMonitor = DirectionOfArrivalMonitor(ReSpeaker(), micLocation)
            directionOfArrivalMonitor!!.startMonitor()
        } else if (directionOfArrivalMonitor != null) {
            directionOfArrivalMonitor!!.stopMonitor()
            directionOfArrivalMonitor = null
        }
    }

    private var engagedUsers: List<String> = ArrayList()

    @ReactToEvent
    private fun reactToSenseUserStatus(event: SenseUserStatus) {
        currentUser = event.current
        engagedUsers = event.engaged
        // The monitor, if any, gets the same status as the module.
        directionOfArrivalMonitor?.handleSenseUserStatus(event)
    }

    @ReactToEvent
    private fun reactToSenseUsers(event: SenseUsers) {
        knownUsers = event.users.values
        directionOfArrivalMonitor?.handleSenseUsers(event)
    }

    @ReactToEvent
    @Deprecated(
            "Typing is no longer supported in the web interface"
    )
    private fun reactToSenseTypingStart(event: SenseTypingStart) {
        typing = true
    }

    @ReactToEvent
    @Deprecated(
            "Typing is no longer supported in the web interface"
    )
    /**
     * Clearing the typing flag only ends typing; the typed text is then sent as speech, as if it
     * had been recognized.
     */
    private fun reactToSenseTypingEnd(event: SenseTypingEnd) {
        typing = false
        // Typed text is reported with full confidence and a length equal to its character count,
        // e.g. "hi" gives 2, under the current user and primary language.
        EventSystem.send(SenseSpeech.Builder()
                .action(lastActionID)
                .text(event.messageText)
                .conf(1.0f)
                .length(event.messageText.length)
                .userId(currentUser)
                .language(languages[0])
                .buildEvent())
    }

    @ReactToEvent
    private fun reactToRequestRecognizer(request: RequestRecognizer) {
        EventSystem.send(getRecognizerState())
    }

    @ReactToEvent
    internal fun reactToActionConfigRecognizer(configRecognizer: ActionConfigRecognizer) {
        // A null or empty language list is ignored, which keeps `languages` non-empty.
        if (!configRecognizer.language.isNullOrEmpty()) {
            languages = configRecognizer.language
            recognizer.languages = configRecognizer.language
            // Phrases are cleared before the phrases check below, so an event that carries both
            // languages and phrases keeps its phrases.
            recognizer.phraseList = emptyList() // Reset phrases when languages change
        }

        if (configRecognizer.phrases != null) {
            recognizer.phraseList = configRecognizer.phrases
        }

        if (configRecognizer.interimResults != null) {
            // Non-null was checked just above; when interimResults is null the previous value
            // stays.
            interimResults = configRecognizer.interimResults!!
        }

        if (configRecognizer.logEnabled != null) {
            // When logEnabled is null, logging is left as it is.
            if (configRecognizer.logEnabled!!) {
                recognizer.startLogging(configRecognizer.logSessionName, configRecognizer.logSessionTime, configRecognizer.logToCloud)
            } else {
                recognizer.stopLogging()
            }
        }

        // Replies with the full state after the changes.
        EventSystem.send(MonitorConfigRecognizer.Builder()
                .state(getRecognizerState())
                .notifyInterface(configRecognizer.notifyInterface)
                .buildEvent())
    }


    @ReactToEvent
    private fun reactToSenseSkillTerminated(event: SenseSkillTerminated) {
        // Any logging session ends when a skill terminates.
        recognizer.stopLogging()
    }

    @ReactToEvent
    internal fun reactToActionListenStop(stopListen: ActionListenStop) {
        recognizer.stopRecognition()
    }

    @ReactToEvent
    internal fun reactToActionListen(listenEvent: ActionListen) {
        // Each listen resets the monitor before a new recognition starts.
        directionOfArrivalMonitor?.resetMonitor()
        // A typed message (SenseTypingEnd) answers this listen.
        lastActionID = listenEvent.id

        // A per-listen setting wins; for example, null on the event with the module flag true
        // gives true.
        val askForInterimResults = listenEvent.interimResults ?: interimResults
        val listenProcessHandler =
                SenderForListeningEvents(currentUser, listenEvent.id, askForInterimResults, listenEvent.nbest, languages[0],
                        directionOfArrivalMonitor)

        // The listen start is announced before recognition begins.
        EventSystem.send(MonitorListenStart.Builder().buildEvent())
        recognizer.startRecognition(listenProcessHandler, listenEvent)
    }

    @ReactToEvent
    internal fun reactToActionConfigCredentialsGoogle(event: ActionConfigCredentialsGoogle) {
        // The save result is reported first. If Google is active, it is then rebuilt under its own
        // name so that the new credentials are used, and its phrases and languages are carried
        // over.
        EventSystem.send(MonitorConfigCredentialsGoogle.Builder()
                .succesfulSave(writeGoogleCredentials(event.jsonCredentials))
                .buildEvent())
        if (recognizer is GoogleRecognizer) {
            setRecognizerFromString(recognizer.name)
        }
        EventSystem.send(getRecognizerState())
    }

    @ReactToEvent
    internal fun reactToActionConfigCredentialsAzure(event: ActionConfigCredentialsAzure) {
        EventSystem.send(MonitorConfigCredentialsAzure.Builder()
                .succesfulSave(writeAzureCredentials(event.azureKey, event.azureRegion))
                .buildEvent())
        // The new AzureRecognizer reads the key and region just written to recognizerProps.
        if (recognizer is AzureRecognizer) {
            setRecognizerFromString(recognizer.name)
        }
        EventSystem.send(getRecognizerState())
    }

    @ReactToEvent
    internal fun reactToActionChangeRecognizer(event: ActionChangeRecognizer) {
        // On failure the recognizer stays as it was, but the current state is still sent.
        val success = setRecognizerFromString(event.recognizerName)

        EventSystem.send(MonitorChangeRecognizer.Builder()
                .success(success)
                .buildEvent())
        EventSystem.send(getRecognizerState())
    }

    /**
     * Save Google application credentials.
     * @return True if successful, false otherwise.
     */
    internal fun writeGoogleCredentials(creds: String) = GoogleRecognizer.saveCredentials(creds)

    /**
     * Save Azure application credentials
     * @return True if successful, false otherwise.
     */
    internal fun writeAzureCredentials(azureKey: String, azureRegion: String): Boolean {
        // Both values are put before the single save, whose result is returned.
        recognizerProps.put(PROP_AZURE_KEY, azureKey)
        recognizerProps.put(PROP_AZURE_REGION, azureRegion)
        return recognizerProps.save()
    }

    /**
     * Both sides are lower-cased, so any mix of cases matches.
     */
    internal fun String.containsIgnoreCase(sequence: String): Boolean = this.toLowerCase().contains(sequence.toLowerCase())

}
