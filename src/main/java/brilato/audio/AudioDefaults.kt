package brilato.audio

import javax.sound.sampled.AudioFormat

/**
 * Default audio defaults used throughout the system.
 */
object AudioDefaults {
    /** Default Sample rate to use throughout the system */
    const val SAMPLE_RATE    = 16000f
    /** Default Sample size (resolution) in bits. Should be 16 */
    const val SAMPLE_SIZE_IN_BITS = 16
    /** Default Number of channels in the system. Should be 1 */
    const val NUM_CHANNELS   = 1
    /** Default Frame size of the system. SAMPLE_SIZE_IN_BITS * NUM_CHANNELS/8. Should be 2 */
    const val FRAME_SIZE     = 2
    /** Default frame rate of the system. Should be same as SAMPLE_RATE for uncompressed formats. */
    const val FRAME_RATE     = 16000f
    /** PCM samples are stored as Big Endian or Little Endian. Little Endian is used by default */
    const val IS_BIG_ENDIAN  = false
    /** Encoding of the PCM stream. Should be always be PCM_SIGNED. */
    val ENCODING        = AudioFormat.Encoding.PCM_SIGNED

    /** Default Audio format used throughout the system. */
    val DEFAULT_AUDIO_FORMAT = AudioFormat(ENCODING, SAMPLE_RATE, SAMPLE_SIZE_IN_BITS, NUM_CHANNELS, FRAME_SIZE, FRAME_RATE, IS_BIG_ENDIAN) // PCM AUDIO
}
