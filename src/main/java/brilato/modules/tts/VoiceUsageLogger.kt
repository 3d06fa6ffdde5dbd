/*
 * Appends one line, the current time to the millisecond followed by
 * SynthesizerModule.currentVoice, to a file in folder, creating the folder first if needed.
 */
package brilato.modules.tts

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class VoiceUsageLogger(private var folder : File, private var fileNamePrefix : String, private var fileNameSuffix : String) {
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    /**
     * The prefix is used as a date pattern, so the file name is the current time in that pattern,
     * then '_' and the suffix.
     */
    private val formatterFileName  = DateTimeFormatter.ofPattern(fileNamePrefix)

    fun logUsageOfVoice() {
        folder.mkdirs()

        val current = LocalDateTime.now()
        val formatted = current.format(formatter)
        val formattedFileName = current.format(formatterFileName)

        File(folder,  '/' + formattedFileName + '_' + fileNameSuffix).appendText(formatted + ' '+SynthesizerModule.currentVoice+'\n')
    }
}
