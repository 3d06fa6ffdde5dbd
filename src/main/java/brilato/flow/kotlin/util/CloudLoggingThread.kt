package brilato.flow.kotlin.util

import brilato.util.CommonUtils

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Uploads log files one at a time on a background thread of the given name, in the order they
 * were given. The thread exists only while there are uploads to do.
 */
class CloudLoggingThread(threadName: String) {

    private val logger = CommonUtils.getLogger(CloudLoggingThread::class.java)

    private val executor = ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue(), ThreadFactory {
        Thread(it, threadName).apply { isDaemon = true }
    })

    /**
     * Queues the file for upload; with no logger nothing is uploaded. A failed upload is logged
     * and not retried.
     */
    fun logFile(file: File, sessionName: String, logger: CloudLogger?) {
        if (logger == null) return
        executor.execute {
            try {
                logger.upload(file, sessionName)
            } catch (e: Exception) {
                this.logger.error("Could not upload ${file.absolutePath} to the cloud", e)
            }
        }
    }
}
