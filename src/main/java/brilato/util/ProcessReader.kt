package brilato.util

import java.io.IOException

/**
 * Runs shell commands with `sh -c`, so pipes and quoting work as in a terminal, and commands given
 * as their arguments, with no shell between.
 */
object ProcessReader {

    private val logger = CommonUtils.getLogger(ProcessReader::class.java)

    /**
     * Runs the command to its end.
     *
     * @return what it printed, error output included, without surrounding blank space; empty if it
     * could not be started
     */
    fun readShellProcess(command: String): String {
        return try {
            val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            output.trim()
        } catch (e: IOException) {
            logger.error("Could not run: $command", e)
            ""
        }
    }

    /**
     * Starts the command without waiting for it; its output goes to this program's output.
     *
     * @return the process, or null if it could not be started
     */
    fun runShellProcess(command: String): Process? = runProcess("sh", "-c", command)

    /**
     * Starts the program with these arguments, each passed on as it is, without waiting for it; its
     * output goes to this program's output.
     *
     * @return the process, or null if it could not be started
     */
    fun runProcess(vararg command: String): Process? {
        return try {
            ProcessBuilder(*command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .start()
        } catch (e: IOException) {
            logger.error("Could not run: ${command.joinToString(" ")}", e)
            null
        }
    }
}
