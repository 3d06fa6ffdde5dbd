package brilato.util

enum class Gender {
    MALE, FEMALE, NEUTRAL;

    companion object {
        /** 0 is male, 1 female; any other number is neutral. */
        @JvmStatic
        fun fromInt(i: Int): Gender = entries.getOrElse(i) { NEUTRAL }

        /** By name, ignoring case ("Female" is FEMALE); any other text is neutral. */
        @JvmStatic
        fun fromString(s: String): Gender = entries.find { it.name.equals(s, ignoreCase = true) } ?: NEUTRAL
    }
}
