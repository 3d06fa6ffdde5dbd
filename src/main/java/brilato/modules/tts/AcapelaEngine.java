/*
 * Drives one opened voice of the native speech library to turn text into a WAV file plus a timed
 * phoneme transcription. The constructor creates a voice handle, opens the voice synchronously and
 * registers a callback, with the message mask set to phone and word events. During synthesize the
 * library writes the file and calls the callback: each phone message appends a phoneme whose start
 * and end come from the running elapsed time, and the end message clears the waiting flag.
 * getPairAfterCallback polls that flag, then trims silence from both the transcription and the
 * file before opening the file as an audio stream.
 */
package brilato.modules.tts;

import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import brilato.event.InitializationException;
import brilato.records.Transcription;
import brilato.util.CommonUtils;
import brilato.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.logging.log4j.Logger;

class AcapelaEngine implements SynthesizerEngine {

	protected Transcription transBuffer;

	/**
	 * Running offset in seconds into the current utterance; volatile so that writes made inside
	 * the callback are seen by any thread reading it.
	 */
	protected volatile float elapsedTime;

	/**
	 * Kept in a field so the callback object stays reachable while the native library holds it,
	 * since JNA does not keep it alive on its own.
	 */
	private AcapelaLibrary.PhoCallback callBackInstance;

	protected SynthesizerVoice voice;

	protected AcapelaLibrary INSTANCE;

	private WinNT.HANDLE voiceHandle;

	/**
	 * Set before each write and cleared only by the end message or a failed write;
	 * getPairAfterCallback loops until it is false.
	 */
	protected volatile boolean waitingOnCallback;

	protected int voiceFrequency;

	private static final double MILLIS_TO_SEC = 1e3;

	private static final int THREAD_SLEEP_TIME = 100;

	private static final int SAMPLE_SIZE = 16;

	private static final int NO_OF_CHANNELS = 1;

	private Logger logger = CommonUtils.getLogger(AcapelaEngine.class);

	public AcapelaEngine(SynthesizerVoice voice, int voiceFrequency, AcapelaLibrary acapelaLibrary) throws InitializationException {
		INSTANCE = acapelaLibrary;
		this.voiceFrequency = voiceFrequency;
		initializeAcapelaEngine(voice);
	}

	private void initializeAcapelaEngine(SynthesizerVoice voice) throws InitializationException {
		this.voice = voice;
		this.voiceHandle = INSTANCE.BabTTS_Create();
		this.transBuffer = new Transcription();
		this.elapsedTime = 0f;
		this.waitingOnCallback = true;
		if (voiceHandle == null) {
			throw new InitializationException("SynthesizerVoice handler initialization failed. Could not create new LPBABTTS handle. Insufficient  memory?");
		}
		// Each native step must succeed before the next one runs; any code other than no-error
		// aborts construction with the library's description of it.
		int errorCode = INSTANCE.BabTTS_Open(voiceHandle, voice.getName(), AcapelaLibrary.BABTTS_SYNC);
		if (errorCode != BabTtsError.E_BABTTS_NOERROR.getCode()) {
			throw new InitializationException("Error opening voice: " + voice.getName() + ". " + BabTtsError.getDescriptionById(errorCode));
		}

		callBackInstance = createCallBack();

		errorCode = INSTANCE.BabTTS_SetCallback(voiceHandle, callBackInstance, AcapelaLibrary.BABTTS_CB_FUNCTION);
		if (errorCode != BabTtsError.E_BABTTS_NOERROR.getCode()) {
			throw new InitializationException("Error setting up Callback for Transcription: " + voice.getName() + ". " + BabTtsError.getDescriptionById(errorCode));
		}
		// The mask requests phone and word events; the callback acts only on phone and end
		// messages.
		errorCode = INSTANCE.BabTTS_SetSettings(voiceHandle, AcapelaLibrary.BABTTS_PARAM_MSGMASK, new BaseTSD.DWORD_PTR(AcapelaLibrary.BABTTS_EVENT_PHONE | AcapelaLibrary.BABTTS_EVENT_WORD));
		if (errorCode != BabTtsError.E_BABTTS_NOERROR.getCode()) {
			throw new InitializationException("Error setting up Callback Settings for: " + voice.getName() + ". " + BabTtsError.getDescriptionById(errorCode));
		}
	}

	private AcapelaLibrary.PhoCallback createCallBack() {
		return new AcapelaLibrary.PhoCallback() {
			private boolean newWord = true;

			@Override
			public int BabTTSProc(WinNT.HANDLE voiceHandle, int message, BaseTSD.DWORD_PTR userData, BaseTSD.DWORD_PTR messageInfo) {
				if (message == AcapelaLibrary.BABTTS_MSG_PHONE) {
					IntByReference visPointer = new IntByReference(0);
					IntByReference durPointer = new IntByReference(0);
					int errorCode = queryInstanceForPhonemeAndViseme(messageInfo, visPointer, durPointer);
					// On a failed query nothing is added, elapsedTime stays where it was, and the
					// callback returns -1.
					if (errorCode != 0) {
						return -1;
					}
					// milliseconds to seconds
					float duration = (float) (durPointer.getValue() / MILLIS_TO_SEC);
					// Example: an 80 ms phoneme at elapsed 0.5 s is added from 0.5 to 0.58 s, and
					// elapsedTime then advances to 0.58, the next phoneme's start.
					newWord = addPhonemeToTransbuffer(convertVisemeToPhoneme(visPointer.getValue()), duration, newWord);
					elapsedTime += duration;
				} else if (message == AcapelaLibrary.BABTTS_MSG_END) {
					waitingOnCallback = false;
					// Resetting here lets the next utterance's phonemes start from zero.
					elapsedTime = 0f;
				}
				return 0;

			}
		};
	}

	private int queryInstanceForPhonemeAndViseme(BaseTSD.DWORD_PTR messageInfo, IntByReference visPointer, IntByReference durPointer) {
		int errorCode = INSTANCE.BabTTS_PhoGetViseme(voiceHandle, messageInfo, visPointer);
		if (errorCode != BabTtsError.E_BABTTS_NOERROR.getCode()) {
			logger.error("Error in AcapelaEngine Callback. BabTTS_PhoGetViseme error : " + BabTtsError.getDescriptionById(errorCode));
			return -1; //to prevent setting the wrong value
		}
		errorCode = INSTANCE.BabTTS_PhoGetDuration(voiceHandle, messageInfo, durPointer);
		if (errorCode != BabTtsError.E_BABTTS_NOERROR.getCode()) {
			logger.error("Error in AcapelaEngine Callback. BabTTS_PhoGetDuration error code: " + BabTtsError.getDescriptionById(errorCode));
			return -1; // to prevent setting the wrong value
		}
		return 0;
	}

	/**
	 * The return value becomes newWord for the next phoneme, true after a "_s" word and false
	 * otherwise; the word label is attached only while newWord is set.
	 */
	private boolean addPhonemeToTransbuffer(String currentPhoneme, float duration, boolean newWord) {
		String currentWord = ""; // no word information is available here
		if (currentWord.equalsIgnoreCase("_s")) {
			transBuffer.add(currentPhoneme, null, elapsedTime, elapsedTime + duration); //skip
			return true;
		}
		transBuffer.add(currentPhoneme, newWord ? currentWord : null, elapsedTime, elapsedTime + duration);
		return false;
	}

	@Override
	public Pair<Transcription, InputStream> synthesize(String utterance, File tempAudioFile) {
		// A new transcription for each call, so phonemes from earlier utterances are not carried
		// over.
		transBuffer = new Transcription();
		waitingOnCallback = true;
		int errorCode = INSTANCE.BabTTS_Write(voiceHandle, utterance, tempAudioFile.getAbsolutePath(), AcapelaLibrary.BABTTS_FILE_WAV | AcapelaLibrary.BABTTS_TXT_UTF8 | AcapelaLibrary.BABTTS_TAG_SAPI);
		if (errorCode != BabTtsError.E_BABTTS_NOERROR.getCode()) {
			logger.error("Error in Acapela writing method. {}", BabTtsError.getDescriptionById(errorCode));
			// No end message follows a failed write, so nothing is waited for.
			waitingOnCallback = false;
		}

		return getPairAfterCallback(tempAudioFile);
	}

	protected Pair<Transcription, InputStream> getPairAfterCallback(File tempAudioFile) {
		boolean interrupted = false;
		// Polls every 100 ms; an interrupt is only noted, so the wait continues until the end
		// message or a failed write.
		while (waitingOnCallback) {
			try {
				Thread.sleep(THREAD_SLEEP_TIME);
			} catch (InterruptedException e) {
				logger.warn("Acapela Synthesizer interrupted while waiting on phoneme");
				interrupted = true;
			}
		}
		// Restored once the wait is over, so the sleeps above keep waiting.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}

		transBuffer.trimSilence();

		Trimmer.INSTANCE.trimSilence(tempAudioFile, getAudioFormat());

		AudioInputStream audioStream = null;
		try {
			audioStream = AudioSystem.getAudioInputStream(tempAudioFile);
		} catch (UnsupportedAudioFileException | IOException e) {
			// On failure the pair is returned with a null stream, so callers must handle a missing
			// audio part.
			logger.error(e);
		}

		return new Pair<Transcription, InputStream>(transBuffer, audioStream);
	}

	@Override
	public AudioFormat getAudioFormat() {
		// Signed 16-bit little-endian mono at the voice's rate, e.g. 22000 Hz when the voice's
		// info reports 22.
		return new AudioFormat(voiceFrequency, SAMPLE_SIZE, NO_OF_CHANNELS, true, false);
	}

	@Override
	public SynthesizerVoice getVoice() {
		return voice;
	}

	@Override
	public void finalize() throws Throwable {
		// Frees the native voice handle once the engine is collected.
		INSTANCE.BabTTS_Close(voiceHandle);
		super.finalize();
	}

	protected String convertVisemeToPhoneme(int dwViseme) {
		// The viseme id is looked up by its decimal text, e.g. 7 as "7", in the table shared with
		// the synthesizer.
		return AcapelaSynthesizer.vis2ups.map(String.valueOf(dwViseme), "_s");
	}

}
