/*
 * Loads the native speech library once per process, initializes it and builds the voice list by
 * enumerating the installed voices by index and querying each one's details. For each voice it
 * records the sample rate under the voice's name, and getEngine later passes that rate, together
 * with the shared library handle, to a new engine. close, which finalization also calls,
 * uninitializes the library.
 */
package brilato.modules.tts;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;

import brilato.event.InitializationException;
import brilato.util.CommonUtils;
import brilato.util.Gender;
import brilato.util.Language;
import brilato.util.Mapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

public class AcapelaSynthesizer implements Synthesizer {

	/**
	 * Shared by all synthesizers and by the engines they create; loaded only on first
	 * construction.
	 */
	protected static AcapelaLibrary INSTANCE;

	protected ArrayList<SynthesizerVoice> voices;

    private static Logger logger = CommonUtils.getLogger(AcapelaSynthesizer.class);

	/**
	 * Maps each voice name to its rate in Hz; filled while enumerating voices and read by
	 * getEngine.
	 */
	private HashMap<String, Integer> voicesSampleRates = new HashMap<>();

	protected static final Mapper vis2ups    = new Mapper("vis2ups", AcapelaSynthesizer.class.getResourceAsStream("vis2ups.map"));

	final int BUFFER_SIZE_ACAPELA_NAME = 50;

	public AcapelaSynthesizer() throws InitializationException {
		voices = new ArrayList<>();
		initializeAcapela();
		for (int voiceIndex=0; voiceIndex< INSTANCE.BabTTS_GetNumVoices().intValue(); voiceIndex++) {
			byte nameBuffer[] = new byte[BUFFER_SIZE_ACAPELA_NAME];

			int errorCode = INSTANCE.BabTTS_EnumVoices(voiceIndex, nameBuffer);
			if (BabTtsError.E_BABTTS_NOERROR.getCode() != errorCode){
				throw new InitializationException("Error getting voice: index was :" + voiceIndex + " , error:  "+ BabTtsError.getDescriptionById(errorCode));
			}
			// Native.toString stops at the first zero byte, so the name is the text before it in
			// the 50-byte buffer.
			voices.add(getAcapelaVoiceFromName(Native.toString(nameBuffer)));
		}
	}

	private SynthesizerVoice getAcapelaVoiceFromName(final String voiceName) throws InitializationException {
		AcapelaLibrary.BABTTSINFO2 voiceInfo = createVoiceInfo();
		int errorCode = INSTANCE.BabTTS_GetVoiceInfoExImpl(voiceName, voiceInfo);
		if (BabTtsError.E_BABTTS_NOERROR.getCode() != errorCode) {
			throw new InitializationException("Error getting voice information : {}" + BabTtsError.getDescriptionById(errorCode));
		}
		// Freq is multiplied by 1000, e.g. 22 becomes 22000, the rate the engine's audio format
		// uses.
		voicesSampleRates.put(voiceName, voiceInfo.Freq * 1000);
		Language voiceLanguage = convertISOCodeToLanguage(Native.toString(voiceInfo.szLanguageISOCode));
		return new SynthesizerVoice(this, voiceName, Gender.fromInt(voiceInfo.Gender), voiceLanguage, true);
	}

	private AcapelaLibrary.BABTTSINFO2 createVoiceInfo() {
		AcapelaLibrary.BABTTSINFO2 voiceInfo = new AcapelaLibrary.BABTTSINFO2();
		// Size and version are set before the query, telling the library which layout of the
		// struct it is filling; size() is computed from the declared field order.
		voiceInfo.dwStructSize = new WinDef.DWORD(voiceInfo.size());
		voiceInfo.dwStructVersion = new WinDef.DWORD(2);
		return voiceInfo;
	}

	protected Language convertISOCodeToLanguage(final String isoCode) {
		// Two regional codes map to Swedish variants; any other code is passed through as the
		// language code.
		if (isoCode.equalsIgnoreCase("gb-SE")) {
			return new Language(Language.SWEDISH_GOB.getCode());
		}
		if (isoCode.equalsIgnoreCase("sc-SE")) {
			return new Language(Language.SWEDISH_SKA.getCode());
		}
		return new Language(isoCode);
	}


	private static void initializeAcapela() throws InitializationException { 
		logger.debug("Initializing Acapela synthesizer...");
		// Set before loading, so JNA searches the Java library path and converts strings as UTF-8.
		System.setProperty("jna.library.path", System.getProperty("java.library.path"));
		System.setProperty("jna.encoding", "UTF-8");

		if(INSTANCE==null){
			try {
				INSTANCE = Native.loadLibrary("Acapela/AcaTTS.64.so", AcapelaLibrary.class);
			}
			catch (UnsatisfiedLinkError e) {
				throw new InitializationException(e);
			}
		}
		// Init runs on every construction, even when the library was already loaded.
		if (!INSTANCE.BabTTS_Init()) {
			throw new InitializationException("Unable to initiate the Acapela Library");
		}
	}

	@Override
	public ArrayList<SynthesizerVoice> getVoices() {
		return voices;
	}

	@Override
	public SynthesizerEngine getEngine(SynthesizerVoice voice) throws InitializationException {
		return new AcapelaEngine(voice, voicesSampleRates.get(voice.getName()), INSTANCE);
	}

	@Override
	public String getName() {
		return "Acapela";
	}

	@Override
	public void finalize() {
		this.close();
	}

	public boolean close(){
		return INSTANCE.BabTTS_Uninit();
	}

}
