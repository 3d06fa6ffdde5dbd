package brilato.modules.tts;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

//Boilerplate library to interact with the C library for Acapela
public interface AcapelaLibrary extends Library {
	//BABTTSOPTS FLAGS
	int BABTTS_FILE_WAV = 0x00010000;
	/**
	 * ORed with BABTTS_FILE_WAV and BABTTS_TAG_SAPI in AcapelaEngine.synthesize.
	 */
	int BABTTS_TXT_UTF8 = 0x00000008;
	int BABTTS_TAG_SAPI = 0x00000040;
	//BABTTS CALLBACK MESSAGES
	int BABTTS_MSG_PHONE = 0x2006;
	/**
	 * Ends the wait for synthesis in AcapelaEngine.
	 */
	int BABTTS_MSG_END = 0x2001;
	int BABTTS_MSG_WORD = 0x2004;

	//Flags that determines if it's a synchronous or asynchronous methods
	int BABTTS_SYNC = 0;
	//If set, creates callback mechanism for synchronous method.
	WinDef.DWORD BABTTS_CB_FUNCTION = new WinDef.DWORD(2);
	//CallBack parameters
	int BABTTS_PARAM_MSGMASK = 17;
	/**
	 * This is 0x80000000, the top bit. ORed with BABTTS_EVENT_WORD it gives the mask 0x80000001.
	 */
	int BABTTS_EVENT_PHONE = -2147483648;
	int BABTTS_EVENT_WORD = 1;

	// ********************//
	// SYNTHESIS FUNCTIONS //
	// ********************//

	// ***************************************************************************
	// BabTTS_Init
	// Initialization of the whole TTS library. Call this prior to any other
	// TTS call.
	boolean BabTTS_Init();

	// ***************************************************************************
	// BabTTS_Uninit
	// Discharge all voices, clean memory.
	//
	boolean BabTTS_Uninit();

	// Number of available voices
	NativeLong BabTTS_GetNumVoices();

	// ***************************************************************************
	// BabTTS_GetVoiceInfo
	// Retrieve the information related to the specified voice (name, language,
	// number...).
	//
	// param[in] LPCSTR lpszVoiceKey Voice to get information on (unique key)
	// param[out] LPBABTTSINFO pVoiceInfo Voice structure
	// return BABTTSERROR - Error code
	int BabTTS_GetVoiceInfo(String lpszVoiceKey, BABTTSINFO pVoiceInfo);

	/**
	 * The caller must set dwStructSize and dwStructVersion first.
	 * AcapelaSynthesizer.createVoiceInfo does this.
	 */
	int BabTTS_GetVoiceInfoExImpl(String lpszVoiceKey, BABTTSINFO2 info2);

	/**
	 * Writes a NUL-terminated voice key into the buffer. AcapelaSynthesizer passes 50 bytes.
	 */
	int BabTTS_EnumVoices(int index, byte[] voiceKey);

	// ***************************************************************************
	// BabTTS_GetInstanceInfo
	// Get the information about the instance.
	public int BabTTS_GetInstanceInfo(WinNT.HANDLE voiceHandle, BABTTSINFO lpVoiceICfg);

	// ***************************************************************************
	// BabTTS_Create
	// Voice instance creation.
	public WinNT.HANDLE BabTTS_Create();

	// ***************************************************************************
	// BabTTS_Open
	// Retrieve the information of the specified voice.
	// Must be called once for the instance handle previously allocated.
	//
	// param[in] HANDLE hInstance Instance identifier
	// param[in] LPCSTR lpszVoiceKey Voice to retrieve (unique key)
	// param[in] DWORD dwFlags Flags : BABTTS_ASYNC the function returns
	// immediately
	// return BABTTSERROR - Error code
	//
	// note: If the BABTTS_ASYNC flag is set, the end of the retrieval is
	// signaled through the Proc() method. Otherwise the retrieval is done before
	// this function returns.
	int BabTTS_Open(WinNT.HANDLE hInstance, String lpszVoiceKey, int dwFlags);

	// ***************************************************************************
	// BabTTS_Close
	// Release all allocated resources previously allocated for this voice
	//
	// param[in] HANDLE hInstance Instance identifier
	// return BABTTSERROR - Error code
	//
	// note: All the resources related to this voice instance are released.
	int BabTTS_Close(WinNT.HANDLE hInstance);

	// ***************************************************************************
	// BabTTS_Speak
	// Speaks the given text using the given voice.
	//
	// param[in] HANDLE hInstance Instance identifier
	// param[in] LPVOID pText Null terminated string containing the text to
	// synthesize
	// Below formats are accepted (please see Synthesis flags's description):
	// - SSML stream (less 16 Mb)
	// - SAPI stream (less 16 Mb)
	// - UTF8 raw text
	// - UTF16 raw text
	// param[in] DWORD dwType Synthesis flags. It can be one of the following
	// values:
	// BABTTS_ASYNC
	// BABTTS_TXT_UTF16
	// BABTTS_TXT_UTF8
	// BABTTS_TAG_SAPI
	// return BABTTSERROR - Error code
	//
	// note: If the BABTTS_ASYNC flag is set, the end of the synthesis is getting
	// notified through the Proc() method. Otherwise it is synchronous.

	public int BabTTS_Speak(WinNT.HANDLE hInstance, Pointer pLpText, int dwFlags);

	/**
	 * JNA converts a String argument to native bytes using the jna.encoding property, which
	 * AcapelaSynthesizer sets to UTF-8. The Pointer form passes bytes unchanged.
	 */
	public int BabTTS_Speak(WinNT.HANDLE hInstance, String pLpText, int dwFlags);

	// ***************************************************************************
	// BabTTS_Write
	// Same as BabTTS_Speak, but speech output is redirected to a file.
	//
	// param[in] HANDLE hInstance Instance identifier
	// param[in] LPVOID pText Null terminated string containing the text to
	// synthesize
	// All input accepted by BabTTS_Speak can be used
	// param[in] LPCSTR lpszFileName Null terminated string containing filename
	// target. If the file already exists, it is overwritten.
	// param[in] DWORD dwType Synthesis flags. It can be a combination of :
	// BABTTS_FILE_WAV
	// BABTTS_FILE_VPL
	// BABTTS_ASYNC
	// BABTTS_TXT_UTF16
	// BABTTS_TXT_UTF8
	// BABTTS_TAG_SAPI
	// return BABTTSERROR - Error code
	//
	// note: Please see synthesis flags description for details on text
	// formatting.
	public int BabTTS_Write(WinNT.HANDLE hInstance, String pLpText, String lpszFileName, int dwFlags);

	/**
	 * Pointer overload for text that is already in native memory.
	 */
	public int BabTTS_Write(WinNT.HANDLE voiceHandle, Pointer text, String filePath, int callOpts);

	// ***************************************************************************
	// BabTTS_SetSettings
	// Sets the value of the BabTTS Settings.
	//
	// param[in] HANDLE hInstance Instance identifier
	// param[in] DWORD dwParam Value of the parameter to set. Possible values :
	// BABTTS_PARAM_SPDLEVEL
	// BABTTS_PARAM_MSGMASK
	// BABTTS_PARAM_HPMODE
	// BABTTS_PARAM_EXPORTCOEFFLOWFMT
	// param[in] DWORD dwValue Value of the parameter to set
	// return BABTTSERROR - Error code
	public int BabTTS_SetSettings(WinNT.HANDLE hInstance, int dwParam, BaseTSD.DWORD_PTR dwValue);

	/**
	 * dwValue is the message info that the callback received, passed back to read that phoneme's
	 * viseme.
	 */
	int BabTTS_PhoGetViseme(WinNT.HANDLE hInstance, BaseTSD.DWORD_PTR dwValue, IntByReference viseme);

	/**
	 * The duration comes back in milliseconds. AcapelaEngine divides it by 1000.
	 */
	int BabTTS_PhoGetDuration(WinNT.HANDLE hInstance, BaseTSD.DWORD_PTR dwValue, IntByReference duration);


	/**
	 * The native side keeps this callback, so the caller must keep a reference to it for as long
	 * as the handle is open.
	 */
	int BabTTS_SetCallback(WinNT.HANDLE hInstance, PhoCallback pCallbackValue, WinDef.DWORD dwCallbackFormat);

	/**
	 * Signature of the native callback. A return of 0 means the message was handled, and
	 * AcapelaEngine returns -1 when a phoneme query fails.
	 */
	public static interface PhoCallback extends Callback {

		public int BabTTSProc(WinNT.HANDLE hInstance, int dwEvent, BaseTSD.DWORD_PTR dwParam1, BaseTSD.DWORD_PTR dwParam2);
	}
	/**
	 * The byte arrays are fixed-size inline C char arrays. Read them with Native.toString.
	 */
	public static class BABTTSINFO extends Structure {
		public byte[] szName = new byte[32];
		public byte[] szSpeaker = new byte[32];
		public byte[] szLanguage = new byte[32];
		public byte[] szVersion = new byte[32];
		public int Freq;
		public int Type;
		public int Synth;
		public int Gender;
		public int Age;

		/**
		 * JNA lays out the native memory in this order, so it must list every field in declaration
		 * order.
		 */
		@Override
		public List<String> getFieldOrder() {
			return Arrays.asList(new String[] { "szName", "szSpeaker", "szLanguage", "szVersion", "Freq", "Type", "Synth", "Gender", "Age" });
		}
	}

			/**
			 * Extended voice info. Freq is multiplied by 1000 to give the sample rate, e.g. 22
			 * becomes 22000 Hz.
			 */
			public static class BABTTSINFO2 extends Structure {
				public WinDef.DWORD dwStructSize = null;
				public WinDef.DWORD dwStructVersion = null;
				public byte[] szName = new byte[32];
				public byte[] szSpeaker = new byte[32];
				public byte[] szBase = new byte[32];
				public byte[] szNlpEngine = new byte[32];
				public byte[] szLanguage = new byte[32];
				public byte[] szLanguageDisplay = new byte[32];
				public byte[] szDataVersion = new byte[32];
				public byte[] szNlpEngineVersion = new byte[32];
				public int Freq;
				public int Type;
				public int Synth;
				public int Gender;
				public int Age;
				public byte[] szLanguageCode = new byte[8];
				public byte[] szLanguageISOCode = new byte[8];
				public byte[] szDialect = new byte[32];
				public short wLangID;
				public WinDef.DWORD dwCodePage = null;
				public byte[] szStyle = new byte[262];
				public WinDef.DWORD dwSpeed = null;
				public byte[] szPath = new byte[250];
				public byte[] szLanguagePath = new byte[250];

				@Override
				public List<String> getFieldOrder() {
					return Arrays.asList(new String[] { "dwStructSize", "dwStructVersion", "szName", "szSpeaker", "szBase", "szNlpEngine", "szLanguage", "szLanguageDisplay", "szDataVersion", "szNlpEngineVersion", "Freq", "Type", "Synth", "Gender", "Age", "szLanguageCode", "szLanguageISOCode", "szDialect", "wLangID", "dwCodePage", "szStyle", "dwSpeed", "szPath", "szLanguagePath" });
				}
			}

			/**
			 * szExample is a String, so JNA maps it to a char pointer rather than an inline array.
			 */
			public static class BABTTSPHOINFO extends Structure {
				/**
				 * Marker subclass so that JNA passes this structure by pointer.
				 */
				public static class ByReference extends BABTTSPHOINFO implements Structure.ByReference {
				}
				public int dwID;
				public byte[] szEngine = new byte[16];
				public short cIPA;
				public String szExample;

				public List<String> getFieldOrder() {
					return Arrays.asList(new String[] { "dwID", "szEngine", "cIPA", "szExample" });
				}
			}

	public static class BABTTSUNITINFO extends Structure {
		public int dwPos;
		public int dwLength;
		public int dwTimeStamp;
		public int dwDuration;

		/**
		 * Reads native memory at once, so the fields are valid as soon as the constructor returns.
		 */
		public BABTTSUNITINFO(Pointer pointer_acattsUnitInfo){
				super(pointer_acattsUnitInfo);
				read();
		}
		
		@Override
		public List<String> getFieldOrder() {
			return Arrays.asList(new String[] { "dwPos", "dwLength", "dwTimeStamp", "dwDuration" });
		}
				
	}

}
