package brilato.modules.tts;

/**
 * Simple Babtts flag wrapper
 *
 */
public enum BabFlag {
    /**
     * Codes are bit values meant to be OR-ed together. A code of 0x0 marks the default of its
     * group (sync, text, ANSI, no tags, default read), so it adds nothing to a combination.
     */
    BABTTS_SYNC(0x0),          // Synchronous speak (call returns when done)
    BABTTS_ASYNC(0x40000000),    // Asynchronous speak (call returns immediately)
    BABTTS_TEXT(0x0),          // Text-to-speech
    BABTTS_FILE(0x1),          // Text-to-file
    BABTTS_TXT_ANSI(0x0),      // Text format is ANSI (1 byte/char)
    BABTTS_TXT_OEM(0x2),       // Text format is OEM (1 byte/char)
    BABTTS_TXT_UC2(0x4),       // Text format is UC2 (2 bytes/char)
    BABTTS_TXT_UTF8(0x8),      // Text format is UTF-8 (1-4 bytes/char)
    BABTTS_TXT_MACROMAN(0x10),           // Text format is MacRoman
    BABTTS_TAG_NO(0x0),        // Disable tag detection
    BABTTS_TAG_SAPI(0x40),     // Enable SAPI tag detection/handling
    BABTTS_FILE_RAW(0x8000),       // File format is raw
    BABTTS_FILE_WAV(0x10000),      // File format is WAV
    BABTTS_FILE_AU(0x20000),       // File format is AU
    BABTTS_FILE_VOX(0x40000),      // File format is VOX
    BABTTS_FILE_AIFF(0x80000),      // File format is AIFF
    BABTTS_FILE_EXTAUDIOFILEOBJ(0x100000),
    BABTTS_READ_DEFAULT(0x0),  // Use the default read mode
    BABTTS_READ_TEXT(0x400000),    // Use READING mode (normal global reading mode)
    BABTTS_READ_WORD(0x800000),    // Use READING LISTENER - WORD mode
    BABTTS_READ_LETTER(0x1000000);   // Use READING LISTENER - LETTER mode

    /**
     * Several constants share a code, so a code alone does not identify a single flag.
     */
    private final int code;

    BabFlag(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
