/*
 * Wraps a language tag as a value. The constructor passes the code through read(), which maps a
 * known code in any case to the spelling it was registered with, passes the empty code through,
 * and checks any other code with Locale.Builder. The companion's constants register themselves in
 * an insertion-ordered map as the class initializes, and that map drives both the case folding and
 * getCodes(). Equality and hashing use only the resulting code, and Jackson reads and writes a
 * language as that same string.
 */
package brilato.util

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

import java.util.IllformedLocaleException
import java.util.Locale

/**
 * A language by its BCP-47 code ("en-US"). A known code given in any case ("en-us", as a
 * recognizer reports it) becomes the known code. Other well-formed codes are kept as given, and
 * the empty code stands for a language not reported. In JSON a language is its code.
 *
 * @throws BadLanguageException for a code that is not a language tag ("en_US", "english")
 */
class Language @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(code: String) {

    /**
     * Jackson's delegating creator sends a JSON string through the same read(), so "en-us" in JSON
     * gives a language equal to ENGLISH_US, though as a separate instance.
     */
    @get:JsonValue
    val code: String = read(code)

    /** True for the same language in any dialect: "en-GB" and "en-US". */
    fun equalsIgnoreDialect(other: Language): Boolean =
        code.substringBefore('-').equals(other.code.substringBefore('-'), ignoreCase = true)

    /**
     * The comparison is case-sensitive on the stored code. Language("en-us") equals ENGLISH_US
     * because both read to "en-US". Unknown codes are kept as written, so "de-at" and "de-AT" are
     * not equal.
     */
    override fun equals(other: Any?): Boolean = other is Language && other.code == code

    override fun hashCode(): Int = code.hashCode()

    override fun toString(): String = code

    /**
     * Companion initializers run top to bottom when the class is first loaded. The map must
     * therefore stay declared above the constants: each known(...) call writes to it, and below
     * them it would still be null.
     */
    companion object {
        /** The known codes by their lower-case form. */
        private val known = LinkedHashMap<String, String>()

        /**
         * The entry is added only after the constructor returns. Each constant's own code is
         * therefore checked by Locale.Builder in read() rather than found in the map, and a
         * malformed constant would fail class initialization.
         */
        private fun known(code: String): Language = Language(code).also { known[code.lowercase()] = code }

        /**
         * The map lookup comes before the check, so a known code is normalized whatever its case
         * ("EN-us" becomes "en-US") and is not parsed again.
         */
        private fun read(code: String): String {
            // Empty stays empty, with no lookup and no parsing.
            if (code.isEmpty()) return code
            known[code.lowercase()]?.let { return it }
            // Locale.Builder is used only to reject ill-formed tags. The built locale is
            // discarded, so an accepted code keeps its spelling rather than taking Locale's
            // canonical form.
            try {
                Locale.Builder().setLanguageTag(code)
            } catch (e: IllformedLocaleException) {
                // Carries the argument exactly as given, not lower-cased.
                throw BadLanguageException(code)
            }
            return code
        }

        /** The known codes. */
        @JvmStatic
        fun getCodes(): List<String> = known.values.toList()

        /**
         * Declaration order here is the order getCodes() returns, starting with "af-ZA". Keys are
         * lower-case forms, so a later constant differing from an earlier one only in case would
         * replace that entry's value.
         */
        @JvmField val AFRIKAANS = known("af-ZA")
        @JvmField val ALBANIAN = known("sq-AL")
        @JvmField val AMHARIC = known("am-ET")
        /**
         * A bare language with no region. equalsIgnoreDialect matches it with every ar-XX code
         * below, since all share the prefix "ar".
         */
        @JvmField val ARABIC = known("ar")
        @JvmField val ARABIC_AE = known("ar-AE")
        @JvmField val ARABIC_BH = known("ar-BH")
        @JvmField val ARABIC_DZ = known("ar-DZ")
        @JvmField val ARABIC_EG = known("ar-EG")
        @JvmField val ARABIC_IL = known("ar-IL")
        @JvmField val ARABIC_IQ = known("ar-IQ")
        @JvmField val ARABIC_JO = known("ar-JO")
        @JvmField val ARABIC_KW = known("ar-KW")
        @JvmField val ARABIC_LB = known("ar-LB")
        @JvmField val ARABIC_MA = known("ar-MA")
        @JvmField val ARABIC_OM = known("ar-OM")
        @JvmField val ARABIC_PS = known("ar-PS")
        @JvmField val ARABIC_QA = known("ar-QA")
        @JvmField val ARABIC_SA = known("ar-SA")
        @JvmField val ARABIC_TN = known("ar-TN")
        @JvmField val ARMENIAN = known("hy-AM")
        @JvmField val AZERBAIJANI = known("az-AZ")
        @JvmField val BASQUE = known("eu-ES")
        @JvmField val BENGALI = known("bn-BD")
        @JvmField val BENGALI_IN = known("bn-IN")
        @JvmField val BULGARIAN = known("bg-BG")
        @JvmField val BURMESE = known("my-MM")
        /**
         * Carries a script subtag. equalsIgnoreDialect compares only the part before the first
         * hyphen, here "yue".
         */
        @JvmField val CANTONESE_TRADITIONAL_HK = known("yue-Hant-HK")
        @JvmField val CATALAN = known("ca-ES")
        /**
         * Its prefix is "cmn", so equalsIgnoreDialect does not match it with the "zh" codes such
         * as MANDARIN or MANDARIN_TRADITIONAL_TW.
         */
        @JvmField val CHINESE_CMN = known("cmn-Hans-CN")
        @JvmField val CROATIAN = known("hr-HR")
        @JvmField val CZECH = known("cs-CZ")
        @JvmField val DANISH = known("da-DK")
        @JvmField val DUTCH = known("nl-NL")
        @JvmField val ENGLISH_AU = known("en-AU")
        @JvmField val ENGLISH_CA = known("en-CA")
        @JvmField val ENGLISH_GB = known("en-GB")
        @JvmField val ENGLISH_GH = known("en-GH")
        @JvmField val ENGLISH_IE = known("en-IE")
        @JvmField val ENGLISH_IN = known("en-IN")
        @JvmField val ENGLISH_KE = known("en-KE")
        @JvmField val ENGLISH_NG = known("en-NG")
        @JvmField val ENGLISH_NZ = known("en-NZ")
        @JvmField val ENGLISH_PH = known("en-PH")
        @JvmField val ENGLISH_SG = known("en-SG")
        @JvmField val ENGLISH_TZ = known("en-TZ")
        @JvmField val ENGLISH_US = known("en-US")
        @JvmField val ENGLISH_ZA = known("en-ZA")
        @JvmField val ESTONIAN = known("et-EE")
        @JvmField val FILIPINO = known("fil-PH")
        @JvmField val FINNISH = known("fi-FI")
        @JvmField val FRENCH = known("fr-FR")
        @JvmField val FRENCH_CA = known("fr-CA")
        @JvmField val GALICIAN = known("gl-ES")
        @JvmField val GEORGIAN = known("ka-GE")
        @JvmField val GERMAN = known("de-DE")
        @JvmField val GREEK = known("el-GR")
        @JvmField val GUJARATI = known("gu-IN")
        @JvmField val HEBREW = known("he-IL")
        @JvmField val HINDI = known("hi-IN")
        @JvmField val HUNGARIAN = known("hu-HU")
        @JvmField val ICELANDIC = known("is-IS")
        @JvmField val INDONESIAN = known("id-ID")
        @JvmField val ITALIAN = known("it-IT")
        @JvmField val JAPANESE = known("ja-JP")
        @JvmField val JAVANESE = known("jv-ID")
        @JvmField val KANNADA = known("kn-IN")
        @JvmField val KHMER = known("km-KH")
        @JvmField val KOREAN = known("ko-KR")
        @JvmField val LAO = known("lo-LA")
        @JvmField val LATVIAN = known("lv-LV")
        @JvmField val LITHUANIAN = known("lt-LT")
        @JvmField val MACEDONIAN = known("mk-MK")
        @JvmField val MALAY = known("ms-MY")
        @JvmField val MALAYALAM = known("ml-IN")
        /**
         * "zh-CN" shares the prefix "zh" with MANDARIN_SIMPLIFIED and MANDARIN_TRADITIONAL_TW. It
         * does not share it with MANDARIN_SIMPLIFIED_HK, whose code begins "cmn".
         */
        @JvmField val MANDARIN = known("zh-CN")
        @JvmField val MANDARIN_SIMPLIFIED = known("zh")
        @JvmField val MANDARIN_SIMPLIFIED_HK = known("cmn-Hans-HK")
        @JvmField val MANDARIN_TRADITIONAL_TW = known("zh-TW")
        @JvmField val MARATHI = known("mr-IN")
        @JvmField val MONGOLIAN = known("mn-MN")
        @JvmField val NEPALI = known("ne-NP")
        @JvmField val NORWEGIAN = known("nb-NO")
        @JvmField val PERSIAN = known("fa-IR")
        @JvmField val POLISH = known("pl-PL")
        @JvmField val PORTUGUESE_BR = known("pt-BR")
        @JvmField val PORTUGUESE_PT = known("pt-PT")
        @JvmField val PUNJABI = known("pa-IN")
        @JvmField val ROMANIAN = known("ro-RO")
        @JvmField val RUSSIAN = known("ru-RU")
        @JvmField val SERBIAN = known("sr-RS")
        @JvmField val SINHALA = known("si-LK")
        @JvmField val SLOVAK = known("sk-SK")
        @JvmField val SLOVENIAN = known("sl-SI")
        @JvmField val SPANISH_AR = known("es-AR")
        @JvmField val SPANISH_BO = known("es-BO")
        @JvmField val SPANISH_CL = known("es-CL")
        @JvmField val SPANISH_CO = known("es-CO")
        @JvmField val SPANISH_CR = known("es-CR")
        @JvmField val SPANISH_DO = known("es-DO")
        @JvmField val SPANISH_EC = known("es-EC")
        @JvmField val SPANISH_ES = known("es-ES")
        @JvmField val SPANISH_GT = known("es-GT")
        @JvmField val SPANISH_HN = known("es-HN")
        @JvmField val SPANISH_MX = known("es-MX")
        @JvmField val SPANISH_NI = known("es-NI")
        @JvmField val SPANISH_PA = known("es-PA")
        @JvmField val SPANISH_PE = known("es-PE")
        @JvmField val SPANISH_PR = known("es-PR")
        @JvmField val SPANISH_PY = known("es-PY")
        @JvmField val SPANISH_SV = known("es-SV")
        @JvmField val SPANISH_US = known("es-US")
        @JvmField val SPANISH_UY = known("es-UY")
        @JvmField val SPANISH_VE = known("es-VE")
        @JvmField val SUNDANESE = known("su-ID")
        @JvmField val SWAHILI_KE = known("sw-KE")
        @JvmField val SWAHILI_TZ = known("sw-TZ")
        /**
         * This code and the two private-use variants below share the prefix "sv".
         * equalsIgnoreDialect treats all three as one language, while equals keeps them apart.
         */
        @JvmField val SWEDISH = known("sv-SE")
        /** Swedish as spoken in Gothenburg (private-use subtag). */
        @JvmField val SWEDISH_GOB = known("sv-SE-x-gob")
        /** Swedish as spoken in Scania (private-use subtag). */
        @JvmField val SWEDISH_SKA = known("sv-SE-x-ska")
        @JvmField val TAMIL = known("ta-IN")
        @JvmField val TAMIL_LK = known("ta-LK")
        @JvmField val TAMIL_MY = known("ta-MY")
        @JvmField val TAMIL_SG = known("ta-SG")
        @JvmField val TELUGU = known("te-IN")
        @JvmField val THAI = known("th-TH")
        @JvmField val TURKISH = known("tr-TR")
        @JvmField val UKRAINIAN = known("uk-UA")
        @JvmField val URDU_IN = known("ur-IN")
        @JvmField val URDU_PK = known("ur-PK")
        @JvmField val UZBEK = known("uz-UZ")
        @JvmField val VIETNAMESE = known("vi-VN")
        /**
         * This is the last registration. Once initialization passes it, getCodes() lists every
         * constant, and nothing else writes to the map.
         */
        @JvmField val ZULU = known("zu-ZA")
    }
}
