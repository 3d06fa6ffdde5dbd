package brilato.flow.kotlin.util

import java.io.File

/**
 * Somewhere in the cloud that log files are uploaded to.
 */
interface CloudLogger {
    /**
     * Uploads the file under the session's name; failures throw.
     */
    fun upload(file: File, sessionName: String)
}
