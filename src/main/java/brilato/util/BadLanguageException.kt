package brilato.util

/**
 * Thrown for a language code that cannot be read as a language tag.
 */
class BadLanguageException(code: String) : RuntimeException("Bad language code: '$code'")
