/*
 * Maps the integer status codes returned by the babtts library to named constants, each carrying a
 * readable description. Negative codes are errors, zero means success and positive codes are
 * warnings. The static lookups scan every constant for a matching code and return null when none
 * matches, and toString joins code and description for logging.
 */
package brilato.modules.tts;

/**
 * Represents the various ways babtts can signal errors.
 *
 */
public enum BabTtsError {
    E_BABTTS_SELECTOR_BADVERSION(-27, "Uncompatible seltor data version"),
    E_BABTTS_DICT_BADVERSION(-26, "The dictionary version is too old ... Use the conversion tool"),
    E_BABTTS_LIBNOTINITIALIZED(-25, "Library not initialized"),
    E_BABTTS_NOTVALIDLICENSE(-24, "The license key is not valid for the requested function"),
    E_BABTTS_NODICT(-23, "No dictionary "),
    E_BABTTS_NODBA(-22, "A data file is missing"),
    E_BABTTS_NOTIMPLEMENTED(-21, "The function is not yet implemented"),
    E_BABTTS_DICT_NOENTRY(-20, "The user lexicon is empty"),
    E_BABTTS_DICT_READ(-19, "Error reading the lexicon file"),
    E_BABTTS_DICT_WRITE(-18, " Error when attempting to write to the file."),
    E_BABTTS_DICT_OPEN(-17, "The specified dictionary doesn't exist"),
    E_BABTTS_BADPHO(-16, " An incorrect phoneme was introduced"),
    E_BABTTS_FILEOPEN(-15, "Error when opening a file"),
    E_BABTTS_FILEWRITE(-14, "Error when attempting to write to a file"),
    E_BABTTS_INVALIDTAG(-13, " The inserted tag is invalid (obsolette)"),
    E_BABTTS_NONLP(-12, "The NLP object is invalid/doesn't exist"),
    E_BABTTS_THREADERROR(-11, " Error when attempting to start a new thread"),
    E_BABTTS_NOTVALIDPARAMETER(-10, "A parameter/argument is not valid"),
    E_BABTTS_NOREGISTRY(-9, " The required registry keys are not valid / do not exist "),
    E_BABTTS_REGISTRYERROR(-8, " Bad information in the registry"),
    E_BABTTS_PROCESSERROR(-7, " \"Generic\"/unhandled error"),
    E_BABTTS_WAVEOUTNOTFREE(-6, "Can't open the output device "),
    E_BABTTS_WAVEOUTWRITE(-5, "Can't write to the output device"),
    E_BABTTS_SPEAKERROR(-4, " Error while Speaking or processing text"),
    E_BABTTS_ISPLAYING(-3, " Already in play mode or currently processing text (obsolete)"),
    E_BABTTS_MEMFREE(-2, "Problem when freeing memory"),
    E_BABTTS_NOMEM(-1, "No memory for allocation"),
    E_BABTTS_NOERROR(0, "No error"),
    W_BABTTS_NOTPROCESSED(1, "The processing was not done"),
    W_BABTTS_NOTFULLYPROCESSED(2, "The processing was not fully processed. Need to call the function one more time to complete the process."),
    W_BABTTS_NOMOREDATA(3, "No more data");

    /**
     * Each constant has a distinct code from -27 to 3 with no gaps, so a lookup matches at most
     * one constant.
     */
    private final int code;
    private final String description;

    BabTtsError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over values(). A code outside -27 to 3, such as -28 or 4, yields null, so
     * callers must check for null before calling methods on the result.
     */
    public static BabTtsError getErrorById(int id) {
        for (BabTtsError error : values()) {
            if (error.code == id) {
                return error;
            }
        }
        return null;
    }

    /**
     * Same scan as getErrorById but returns only the description, so an unknown code gives null
     * rather than a string.
     */
    public static String getDescriptionById(int id) {
        for (BabTtsError error : values()) {
            if (error.code == id) {
                return error.description;
            }
        }
        return null;
    }

    /**
     * Prints the numeric code first, so E_BABTTS_NOMEM appears as "-1: No memory for allocation".
     */
    public String toString () {
        return code + ": " + description;
    }
}
