package brilato.records

import java.io.File
import java.io.IOException

/**
 * The phones of a piece of synthesized speech, in order, as the .pho cache files hold them.
 */
class Transcription : Record() {

    val phones: MutableList<Phone> = ArrayList()

    /** The words, one per phone that starts a word. */
    val words: List<String>
        get() = phones.mapNotNull { it.word }

    /**
     * Appends a phone; [word] is given only on the first phone of a word.
     */
    fun add(phone: String, word: String?, start: Float, end: Float) {
        phones.add(Phone(phone, word, start, end))
    }

    /** Length in milliseconds: the end of the last phone. */
    fun length(): Int = ((phones.lastOrNull()?.end ?: 0f) * 1000).toInt()

    /**
     * Drops the silence phones at the end.
     *
     * @return the seconds dropped, e.g. 0.3 when a last silence ran from 1.2 to 1.5
     */
    fun trimSilence(): Float {
        val end = phones.lastOrNull()?.end ?: return 0f
        while (phones.isNotEmpty() && phones.last().name == SILENCE) {
            phones.removeAt(phones.size - 1)
        }
        return end - (phones.lastOrNull()?.end ?: 0f)
    }

    companion object {
        /** The phone name every engine uses for silence. */
        const val SILENCE = "_s"

        @JvmStatic
        @Throws(IOException::class)
        fun fromFile(file: File): Transcription = Record.mapper.readValue(file, Transcription::class.java)
    }
}
