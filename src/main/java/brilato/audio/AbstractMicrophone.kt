package brilato.audio

import javax.sound.sampled.AudioFormat

import org.apache.logging.log4j.Logger

/**
 * This class reads audio from a stream that is written to listeners.
 * @property streamAudioFormat The audioformat that the stream is/should be in.
 * @property listeners The set of listeners observing the stream.
 */
abstract class AbstractMicrophone(val streamAudioFormat: AudioFormat) : Runnable {
    /** VAD is always on by default */
    val vad = EnergyVAD(streamAudioFormat)
    /**
     * The VAD is registered at construction, so it sees every frame, but clearAudioListeners
     * removes it as well.
     */
    open val listeners = mutableSetOf<AudioListener>(vad)

    private lateinit var runningThread: Thread
    protected var contRunning = false
    /**
     * Stays true until run() has called stopSource, so start() cannot launch a second thread while
     * a previous loop is still finishing.
     */
    private var running = false

    var lastFrameWasEmpty = false
        private set

    /** Logger for the microphone */
    abstract val logger: Logger
    /** Name of microphone */
    abstract val name: String
    abstract val audioFormat: AudioFormat

    /** Reads the next frame; an empty array means no audio was available. */
    abstract fun readSource(): ByteArray
    abstract fun startSource()
    abstract fun stopSource()

    /**
     * Add an Audio listener to set of listeners observing the microphone.
     * @param listener The listener to add
     */
    @Synchronized
    fun addAudioListener(listener: AudioListener) {
        listeners.add(listener)
    }

    /**
     * Remove an Audio listener to set of listeners observing the microphone.
     * @param listener The listener to remove
     */
    @Synchronized
    fun removeAudioListener(listener: AudioListener) {
        listeners.remove(listener)
    }

    /**
     * Remove ALL audio listeners from the listener set.
     */
    @Synchronized
    fun clearAudioListeners() {
        listeners.clear()
    }

    /**
     * Write a frame to all listeners in the listener set.
     * @param frame A byte-array of audio samples
     */
    @Synchronized
    protected fun writeListeners(frame: ByteArray) {
        listeners.forEach { l ->
            l.listenAudio(frame)
        }
    }

    /**
     * The main run loop for the microphone.
     */
    override fun run() {
        startSource()
        while (contRunning) {
            val frame = readSource()
            if (frame.isEmpty()) {
                // Logs only on the change from real to empty frames, so a silent source gives one
                // line rather than one per read.
                if (!lastFrameWasEmpty) logger.debug("Empty frames.....")
                lastFrameWasEmpty = true
            } else {
                if (lastFrameWasEmpty) logger.debug("Audiostream sending real frames....")
                lastFrameWasEmpty = false
            }
            // Empty frames are still passed on, so listeners must accept zero-length arrays.
            writeListeners(frame)
        }
        stopSource()
        running = false
    }

    fun start() {
        if (!running) {
            running = true
            contRunning = true
            runningThread = Thread(this,"Microphone")
            runningThread.start()
        }
    }

    fun stop() {
        if (running) {
            // The loop checks this flag only between reads, so join waits for the current
            // readSource call to return.
            contRunning = false
            try {
                runningThread.join()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
