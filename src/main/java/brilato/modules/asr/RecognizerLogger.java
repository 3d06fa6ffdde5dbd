package brilato.modules.asr;

import brilato.audio.MicrophoneModule;
import brilato.audio.Sound;
import brilato.flow.kotlin.util.CloudLogger;
import brilato.flow.kotlin.util.CloudLoggerCredentials;
import brilato.flow.kotlin.util.CloudLoggingThread;
import brilato.flow.kotlin.util.S3Logger;
import brilato.util.BlockingByteQueue;
import brilato.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.Logger;

/**
 *
 * Logs all data from the Furhat ASR (a wav file for each recognized utterance, and a text log of all the events).
 *
 *
 */

public class RecognizerLogger {
    private boolean enabled = false;
    private static Logger logger = CommonUtils.getLogger(RecognizerLogger.class);
    private BlockingByteQueue logAudioFileBuffer = new BlockingByteQueue();
    private File logDir;
    private PrintWriter logEventFile;
    private boolean ready = false;
    private String logSessionName = null;
    private int logMaxTime;
    private CloudLoggerCredentials logToCloud;
    private long startLogTime;
    private CloudLogger cloudLogger;
    private CloudLoggingThread cloudLoggingThread = new CloudLoggingThread("CloudAudioLoggingThread");

    /**
     * Opens a new log file in the session's log directory
     */
    private synchronized void startNewLog() {
        // Closes any previous event file first so a session change does not leave the old writer
        // open. The start time is reset so the max-time limit counts from when this log was
        // opened.
        if (enabled) {
            try {
                closeLogEventFile();
                startLogTime = System.currentTimeMillis();
                logDir = CommonUtils.getAppDataDir("logs/" + logSessionName);
                logDir.mkdirs();
                logEventFile = new PrintWriter(new File(logDir, "recognizer.log"));
                // A new cloud logger is built from the credentials current at open time. With no
                // credentials it is null.
                if (logToCloud != null)  cloudLogger = new S3Logger(logToCloud);
                else cloudLogger = null;
                logger.info("Saving Recognizer log in " + logDir);
                ready = true;
            } catch (Exception e) {
                // Clearing enabled makes later calls return false instead of trying to reopen the
                // file on every event.
                enabled = false;
                logger.error("Failed opening recognizer log", e);
            }

        }
    }

    /**
     * Makes sure the log is enabled and ready
     *
     * @return whether logging is enabled
     */
    private synchronized boolean checkLoggingStatus() {
        // The log is opened lazily on the first call after startLogging. Once it is open, elapsed
        // whole seconds are compared with logMaxTime, and -1 means no limit. Example: with
        // logMaxTime 60, 60999 ms gives 60 and logging continues; 61000 ms gives 61 and logging
        // stops.
        if (enabled) {
            if (!ready) {
                startNewLog();
            } else if (logMaxTime != -1) {
                if ((System.currentTimeMillis() - startLogTime) / 1000 > logMaxTime) {
                    // Re-entering the same monitor through stopLogging is allowed because Java
                    // locks are reentrant.
                    stopLogging();
                    return false;
                }
            }
            // False when opening the log just failed, which also cleared enabled.
            return enabled;
        }
        return false;
    }

    /**
     * Log a recognizer event
     */
    public synchronized void logEvent(String event) {
        if (checkLoggingStatus()) {
            logEventFile.println(new SimpleDateFormat("HH.mm.ss.SSS").format(System.currentTimeMillis()) + "\t" + event);
            logEventFile.flush();
        }
    }

    /**
     * Save the current audio file into a logfile
     */
    public synchronized void saveAudioFile(String filename) {
        if (checkLoggingStatus()) {
            logger.warn("Saving audio file....");
            // Sizing the array by available() takes everything buffered since the last
            // newAudioFile.
            byte[] bytes = new byte[logAudioFileBuffer.available()];
            try {
                logAudioFileBuffer.read(bytes);
            } catch (InterruptedException error) {
                logger.error(error);
                // The interrupt flag is restored, and the audio file is still written.
                Thread.currentThread().interrupt();
            }
            // The FILE line is logged before the sound is written, so it appears even if saving
            // fails.
            logEvent("FILE\t" + filename);
            File audioFile = new File(logDir, filename);
            try {
                // The format is read from the microphone at save time, so the buffered bytes must
                // match the current microphone format.
                Sound sound = new Sound(bytes, MicrophoneModule.INSTANCE.getMicrophone().getAudioFormat());
                sound.save(audioFile);
                cloudLoggingThread.logFile(audioFile, logSessionName, cloudLogger);
            } catch (IOException e) {
                logger.error("Could not save audio log file " + audioFile.getAbsolutePath());
            }

        }
    }

    /**
     * Give the log new audio data to add
     */
    public synchronized void logAudio(byte[] samples, int pos, int len) {
        if (checkLoggingStatus()) {
            logAudioFileBuffer.write(samples, pos, len);
        }
    }

    /**
     * Notify the log that a new audio file has started
     */
    public synchronized void newAudioFile() {
        if (checkLoggingStatus()) {
            logAudioFileBuffer.reset();
        }
    }


    /**
     * Enable logging
     *
     * @param logSessionName     the session name
     * @param logMaxTime         the requested maximum time for the logsession (in seconds), or -1 for no limit. Logging stops when this time is reached.
     * @param logToCloud         optional information about cloud logging (if set, the logs are saved both locally and sent to the cloud logger)
     */
    public synchronized void startLogging(String logSessionName, int logMaxTime, CloudLoggerCredentials logToCloud) {
        // Calling again with the same name while enabled does nothing, and the new limit and
        // credentials are ignored. A null name throws. Otherwise the next logging call opens a new
        // log under logs/<name>.
        if (!enabled || !logSessionName.equals(this.logSessionName)) {
            enabled = true;
            this.logSessionName = logSessionName;
            this.logMaxTime = logMaxTime;
            this.logToCloud = logToCloud;
            ready = false;
            logger.info("Started Recognizer log session " + logSessionName);
        }
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods.
     */
    private void closeLogEventFile() {
        if (logEventFile != null) {
            logEventFile.close();
            logEventFile = null;
        }
    }

    /**
     * Stop the current logging session.
     */
    public synchronized void stopLogging() {
        if (enabled) {
            enabled = false;
            closeLogEventFile();
            logger.info("Stopped Recognizer log");
        }
    }

}
