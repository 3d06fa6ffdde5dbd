/*
 * Runs the speech side of the event system as a singleton module. It gathers voices from on-board
 * and cloud synthesizers into one list, keeps the engine of the chosen voice, and feeds
 * ActionSpeech events to a single SpeechThread. Voice, audio device and Polly credentials are
 * stored in a properties file, and each change is saved at once. init must run first: it adds the
 * on-board synthesizers, picks the saved voice, sets the audio device, starts a timer that keeps
 * retrying the cloud synthesizers, and only then starts the speech thread. Each change to the
 * voice list is announced with a ResponseVoice event.
 */
package brilato.modules.tts

import brilato.audio.Speaker
import brilato.event.EventModule
import brilato.event.EventSystem
import brilato.event.InitializationException
import brilato.event.ReactToEvent
import brilato.event.actions.ActionConfigSpeaker
import brilato.event.actions.ActionConfigVoice
import brilato.event.actions.ActionSpeech
import brilato.event.actions.ActionSpeechStop
import brilato.event.actions.ActionSynthesizerCacheDelete
import brilato.event.monitors.MonitorConfigSpeaker
import brilato.event.monitors.MonitorConfigVoice
import brilato.event.monitors.MonitorLipSyncStart
import brilato.event.monitors.MonitorSpeechEnd
import brilato.event.requests.RequestSpeaker
import brilato.event.requests.RequestVoice
import brilato.event.responses.ResponseSpeaker
import brilato.event.responses.ResponseVoice
import brilato.modules.tts.acapela.CloudAcapelaSynthesizer
import brilato.records.SynthesizerAuthDetails
import brilato.util.CommonUtils
import brilato.util.FurhatUtil
import brilato.util.Gender
import brilato.util.Language
import brilato.util.PropertiesFile
import brilato.util.SynthesizerUtils
import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * INCOMING (<- // ->):
 * - MonitorLipSyncStart <- EventSystem
 * - Request speaker -> ResponseSpeaker
 * - Stop speech action
 * - Request voice -> ResponseVoice
 * - Clear synthesizer cache
 * - Speech action (speaker and voice have to be initialized before this)
 * - Config speaker
 * - Config voice
 * - init -> set speaker, set default voice
 *
 * OUTGOING (-> // <-):
 * - Response speaker <- Request speaker
 * - Monitor speech end <- Speech action
 * - Response voice <- Request voice
 * - Monitor synthesizer cache delete <- Clear synthesizer cache
 * - Monitor config speaker (success) <- config speaker
 * - Monitor config voice (success) <- config voice
 */
object SynthesizerModule : EventModule() {

    private val logger = CommonUtils.getLogger(SynthesizerModule::class.java)

    private const val SYNTHESIZER_PROPERTIES_FILENAME = "synthesizer.properties"

    private const val PROP_VOICE = "voice"

    private const val PROP_AUDIO_DEVICE = "audio_device"

    /**
     * The one thread that plays queued speech and receives lip-sync events; init starts it last,
     * after a voice and a device are set.
     */
    private val speechThread = SpeechThread()

    /**
     * Flat list of the voices of every synthesizer in synthesizerList, rebuilt by
     * refreshVoiceList; the credential path in reactToActionConfigVoice edits it directly.
     */
    private val voices = ArrayList<SynthesizerVoice>()

    private val synthesizerList = mutableListOf<Synthesizer>()

    private var props = PropertiesFile(SYNTHESIZER_PROPERTIES_FILENAME)

    /**
     * Null when voice synthesis is turned off; currentVoice is derived from it, so the two cannot
     * disagree.
     */
    internal var currentEngine: SynthesizerEngine? = null

    internal val currentVoice: SynthesizerVoice?
        get() = currentEngine?.voice

    private var voiceUsageLoggerFolder = File(FurhatUtil.getRootDir(), "voice_usage")
    private val voiceUsageLogger = VoiceUsageLogger(voiceUsageLoggerFolder, "yyyyMM", "voice_usage.log")

    // Check and flag for using Acapela Cloud
    private const val cloudAcapelaEnabled: Boolean = false
    /**
     * One minute, in milliseconds, between attempts to add the cloud synthesizers.
     */
    private const val RETRY_CLOUD_VOICES_INTERVAL = 60 * 1000L

    /**
     * Only voices that support transcription are listed, while the current voice name comes from
     * the engine and is null when synthesis is off.
     */
    private fun getVoiceState(): ResponseVoice {
        return ResponseVoice.Builder()
                .voice(currentVoice?.uniqueName)
                .voiceList(voices.filter{ v -> v.supportsTranscription }.map { it.asResponseVoice() })
                .pollyAuthDetails(voiceAuthenticationDetails).buildEvent()
    }

    private fun getSpeakerState(): ResponseSpeaker {
        return ResponseSpeaker.Builder()
                .speaker(Speaker.getDeviceName())
                .speakerList(Speaker.getAudioOutputDeviceNames())
                .buildEvent()
    }

    /**
     * Built from the properties each time it is read, so it reflects the most recently saved
     * credentials.
     */
    val voiceAuthenticationDetails: SynthesizerAuthDetails
        get() {
            val pollyDetails = SynthesizerAuthDetails()
            pollyDetails.key = props.getString("polly_key")
            pollyDetails.secret = props.getString("polly_secret")
            return pollyDetails
        }

    override fun init() {
        // Re-read so that init uses the current contents of the file.
        props = PropertiesFile(SYNTHESIZER_PROPERTIES_FILENAME)

        addOnBoardSynthesizers()
        setVoice()

        // In virtual mode, or when the stored device is not valid, the stored device is replaced
        // with the default device before it is applied.
        if (FurhatUtil.isVirtual() || Speaker.arePropertiesInvalid(props, PROP_AUDIO_DEVICE)) {
            props.put(PROP_AUDIO_DEVICE, Speaker.getDefaultDevice())
        }
        Speaker.setDevice(props.getString(PROP_AUDIO_DEVICE))

        props.putDefault(PROP_VOICE, null)
        props.save()

        // Cloud voices arrive later on the timer thread; until then only the on-board voices can
        // be chosen.
        addSynthesizersRetryTask()
        speechThread.start()

    }

    internal fun setVoice(){
        // A saved voice matches by exact uniqueName or by name ignoring case. When nothing
        // matches, the first voice in the list is used, which is the first voice of the first
        // synthesizer added.
        val voiceName: String  = props.getString(PROP_VOICE) ?: ""
        val voiceWithName = voices.firstOrNull{it.uniqueName == voiceName || it.name.equals(voiceName, ignoreCase = true)}
        if(voiceWithName != null) {
            setVoice(voiceWithName)
        } else {
            if (voices.isNotEmpty()) {
                logger.warn("Could not load voice $voiceName, using first available voice.")
                setVoice(voices.first())
            } else {
                logger.warn("We don't have any voices available... :(")
            }
        }
        props.save()
    }

    private fun addSynthesizersRetryTask(){
        val retryTimer = Timer()
        // The first run has no delay, and later runs come every minute until every cloud
        // synthesizer starts. The voice is then chosen again, so a saved cloud voice can replace
        // the earlier fallback. The properties are re-read on every attempt, so credentials
        // written to the file in the meantime are used.
        retryTimer.schedule(object : TimerTask() {
            override fun run() {
                props = PropertiesFile(SYNTHESIZER_PROPERTIES_FILENAME)
                val voiceInitSuccessful = addCloudSynthesizers()
                if(voiceInitSuccessful){
                    retryTimer.cancel()
                    SynthesizerModule.setVoice()
                }
            }
        }, 0, RETRY_CLOUD_VOICES_INTERVAL)
    }

    private fun addOnBoardSynthesizers(): Boolean {
        // False if any on-board synthesizer fails; the others are still added, and the voice list
        // is refreshed in every case.
        var result = true

        if (!FurhatUtil.isVirtual()) {
            try {
                synthesizerList.add(CereVoiceSynthesizer())
            } catch (e : InitializationException) {
                logger.warn("Could not initialize Cereproc synthesizer", e)
                result = false
            }
            try {
                synthesizerList.add(AcapelaSynthesizer())
            } catch (e: InitializationException) {
                logger.warn("Could not initialize Acapela synthesizer", e)
                result = false
            }
        }

        refreshVoiceList()

        return result
    }

    internal fun addCloudSynthesizers(): Boolean {
        // Option to conditionally enable cloud acapela
        var result = true

        if (cloudAcapelaEnabled) {
            // Add cloud synthesizer if it doesn't exist already
            if (synthesizerList.none { it is CloudAcapelaSynthesizer }) {
                try {
                    val cloudAcapela = CloudAcapelaSynthesizer()
                    cloudAcapela.loadVoicesFromJson(cloudAcapela.fetchVoicesJSONFromCloud())
                    synthesizerList.add(cloudAcapela)
                } catch (e: InitializationException) {
                    logger.warn("Could not initialize Acapela Cloud synthesizer", e)
                    result = false
                }
            }
        }

        // Add Amazon synthesizer if it doesn't exist already
        if (synthesizerList.none { it is AmazonSynthesizer }) {
            try {
                synthesizerList.add(AmazonSynthesizer(props.getString("polly_key"), props.getString("polly_secret")))
            } catch (e: InitializationException) {
                logger.warn("Could not start Amazon synthesizer, verify credentials")
                result = false
            } catch (e: FailedToLoadVoicesException){
                logger.warn("Could not start Amazon synthesizer, verify network connection")
                result = false
            }
        }

        refreshVoiceList()

        return result
    }

    fun restartAmazonSynthesizer() {
        this.logger.warn("Restarting Amazon synthesizer")
        // Restarts the client of the existing Amazon synthesizer, refreshes the list and then
        // picks the old voice again by uniqueName, because the voice objects may have been
        // replaced.
        val amazonSynthesizer = synthesizerList.firstOrNull { it is AmazonSynthesizer }
        if (amazonSynthesizer != null) {
            (amazonSynthesizer as AmazonSynthesizer).restartClient()
        } else {
            this.logger.warn("Could not restart Amazon synthesizer, since there is no Amazon synthesizer")
        }

        refreshVoiceList()

        // If the same voice as before the restart is still available after the restart, use that one
        val sameVoiceAsBefore: SynthesizerVoice? = voices.firstOrNull { it.uniqueName == currentVoice!!.uniqueName }

        if(sameVoiceAsBefore != null) {
            setVoice(sameVoiceAsBefore)
        } else {
            this.logger.warn("While restarting Amazon synthesizer, the same voice could not be found.")
        }
    }

    private fun refreshVoiceList(){
        // The voices follow the order of synthesizerList, and every refresh sends the new voice
        // state.
        voices.clear()
        voices.addAll(synthesizerList.flatMap { it.voices })
        EventSystem.send(getVoiceState())
    }

    /**
     * Reactions to incoming events
     */
    @ReactToEvent
    private fun reactToMonitorLipSyncStart(monitorLips: MonitorLipSyncStart) {
        speechThread.addLipEvent(monitorLips)
    }

    @ReactToEvent
    private fun reactToRequestSpeaker(requestSpeaker: RequestSpeaker) {
        EventSystem.send(getSpeakerState())
    }

    @ReactToEvent
    private fun reactToActionSpeechStop(stop: ActionSpeechStop) {
        speechThread.abortSpeechAction()
    }

    @ReactToEvent
    private fun reactToRequestVoice(requestVoice: RequestVoice) {
        EventSystem.send(getVoiceState())
    }

    @ReactToEvent
    private fun reactToActionSynthesizerCacheDelete(clearSynthesizerCache: ActionSynthesizerCacheDelete) {
        EventSystem.send(SynthesizerUtils.clearSynthesizerCache())
    }

    @ReactToEvent
    private fun reactToActionSpeech(actionSpeech: ActionSpeech) {
        // Text that is null or only whitespace and control characters, or any action marked
        // ifSilent while speech is playing, is answered at once with a MonitorSpeechEnd (stopped
        // 0, empty queue) and is never queued. Only the empty-text case is logged as an error.
        if (actionSpeech.text?.trim { it <= ' ' }.isNullOrEmpty() || (actionSpeech.ifSilent && speechThread.speaking)) {
            if (actionSpeech.text?.trim { it <= ' ' }.isNullOrEmpty()) {
                this.logger.error("Received ActionSpeech [$actionSpeech]: ActionSpeech must have a non-empty 'text' property")
            }
            EventSystem.send(MonitorSpeechEnd.Builder().action(actionSpeech.id).stopped(0).emptyQueue(true).buildEvent())
            return
        }

        // The abort request is made before this action is added to the queue.
        if (actionSpeech.abort) {
            speechThread.abortSpeechAction()
        }

        speechThread.speechQueue.add(actionSpeech)



        // Voice usage is logged only when not running virtually.
        if (FurhatUtil.isVirtual()) return
        voiceUsageLogger.logUsageOfVoice()
    }

    @ReactToEvent
    private fun reactToActionConfigSpeaker(config: ActionConfigSpeaker) {
        // A null speaker gets no reply. An unknown device name is not applied, but the save result
        // and the current state are still sent back.
        if (config.speaker != null) {
            if (Speaker.hasDevice(config.speaker)) {
                Speaker.setDevice(config.speaker)
                props.put(PROP_AUDIO_DEVICE, config.speaker)
            }
            EventSystem.send(MonitorConfigSpeaker.Builder().successfulSave(props.save())
                    .notifyInterface(config.notifyInterface).state(getSpeakerState()).buildEvent())
        }
    }

    /**
     * Precedence: disabling wins, then name, then gender (with an optional language), then
     * language alone. The result is the save result, or false when no voice matches or no setting
     * is given.
     */
    private fun tryChangeVoice(config: ActionConfigVoice): Boolean {
        return if (!config.enabled) {
            currentEngine = null
            props.put(PROP_VOICE, "")
            logger.info("Turning off voice synthesis...")
            props.save()
        } else if (config.name != null) {
            voices.findByName(config.name!!)?.run(::setVoice) ?: false
        } else if (config.gender != null) {
            voices.findByLanguageAndGender(config.lang, config.gender!!)?.run(::setVoice) ?: false
        } else if (config.lang != null) {
            voices.findByLanguage(config.lang!!)?.run(::setVoice) ?: false
        } else {
            this.logger.warn("No settings at all. \n$config")
            false
        }
    }

    @ReactToEvent
    private fun reactToActionConfigVoice(config: ActionConfigVoice) {
        // With credentials present, the reported save result covers only the stored credentials,
        // not whether the new Amazon synthesizer started.
        val monitorConfigVoice = MonitorConfigVoice.Builder().notifyInterface(config.notifyInterface)

        // Allows setting polly keys
        if (config.pollyAuthDetails != null) {
            // Saved details
            monitorConfigVoice.successfulSave(changeCredentials(config.pollyAuthDetails))

            // Remove current amazon synth
            val amazonSynthesizer = synthesizerList.firstOrNull { it is AmazonSynthesizer }

            if (amazonSynthesizer != null) {
                // The voices are removed from the list directly instead of through
                // refreshVoiceList, so the only announcement is the state carried in the monitor
                // event below.
                voices.removeAll(amazonSynthesizer.voices)
                synthesizerList.remove(amazonSynthesizer)
            }

            // Try to make a new one.
            try {
                val amazon = AmazonSynthesizer(props.getString("polly_key"), props.getString("polly_secret"))
                // Add amazon voice if successful
                synthesizerList.add(amazon)
                voices.addAll(amazon.voices)
            } catch (e: InitializationException) {
                this.logger.warn("Amazon Polly engine failed to start")
            } catch (e: FailedToLoadVoicesException) {
                logger.warn("Could not start Amazon synthesizer, verify network connection")
            }
        } else {
            monitorConfigVoice.successfulSave(tryChangeVoice(config))
        }

        EventSystem.send(monitorConfigVoice.state(getVoiceState()).buildEvent())
    }

    /**
     * Null details store nothing and report false.
     */
    private fun changeCredentials(pollyDetails: SynthesizerAuthDetails?): Boolean {
        if(pollyDetails != null){
            props.put("polly_secret", pollyDetails.secret)
            props.put("polly_key", pollyDetails.key)
            return props.save()
        }
        return false
    }

    /**
     * Switches the engine and persists the voice's uniqueName; returns whether the properties file
     * was saved.
     */
    private fun setVoice(voice: SynthesizerVoice): Boolean {
        currentEngine = voice.engine
        props.put(PROP_VOICE, voice.uniqueName)
        return props.save()
    }
    // Util functions

    @Deprecated("Please don't use this function")
    fun List<SynthesizerVoice>.getByLanguage(
            lang: Language,
            voiceFilter: (SynthesizerVoice) -> Boolean = { true }
    ): (SynthesizerVoice) -> Boolean {
        // Returns a filter rather than a voice. When no voice has exactly lang, the filter accepts
        // voices whose language equalsIgnoreDialect lang.
        return if(this.none { it.language == lang }){
            { voice -> voice.language.equalsIgnoreDialect(lang) && voiceFilter(voice) }
        } else {
            { voice -> voice.language == lang && voiceFilter(voice) }
        }
    }

    fun List<SynthesizerVoice>.findByLanguage(lang: Language): SynthesizerVoice? {
        // An exact language match comes first. Only when none exists is the first voice whose
        // language equalsIgnoreDialect the requested one returned, or null if there is none.
        return if(this.none{ it.language == lang }){
            this.find { it.language.equalsIgnoreDialect(lang) }
        } else {
            this.find { it.language == lang }
        }
    }

    fun List<SynthesizerVoice>.findByName(name: String): SynthesizerVoice? {
        // if name matches name or uniqueName
        return this.find {
            // Matches uniqueName exactly or name ignoring case, and returns the first hit in list
            // order.
            it.uniqueName == name || it.name.equals(name, true)
        }
    }

    /**
     * Filtering by gender first means the language fallback only looks at voices of that gender. A
     * null lang uses the current voice's language.
     */
    fun List<SynthesizerVoice>.findByLanguageAndGender(lang: Language?, gender: Gender) =
            this.filter { it.gender == gender }.findByLanguage(lang ?: currentVoice!!.language)
}
