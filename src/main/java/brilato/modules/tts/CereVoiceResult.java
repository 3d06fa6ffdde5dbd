package brilato.modules.tts;

import com.cereproc.cerevoice_eng.CPRC_ABUF_TRANS_TYPE;
import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRC_abuf;
import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRC_abuf_trans;
import com.cereproc.cerevoice_eng.cerevoice_eng;

import brilato.records.Transcription;
import brilato.util.Mapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Holds a synthesized sequence from CereVoice, its transcription
 * and provides convenience methods to obtain the synthesized
 * audio in different formats.
 *
 */
public class CereVoiceResult {

    /** The full transcription of the text */
    private Transcription transcription;

    /** The audio length */
    private int length;

    /** The result from the synthesizer */
    private SWIGTYPE_p_CPRC_abuf result;

    /**
     * Create a synthesis result.
     * @param result the result from the synthesizer
     * @param phonemapper a mapper to convert CereVoice phonemes into furhat phonemes
     */
    public CereVoiceResult(SWIGTYPE_p_CPRC_abuf result, Mapper phonemapper) {
        this.result = result;
        // Starts as the full sample count. It is later reduced by the trimmed silence scaled by
        // the sample rate, so 0.25 at 16000 Hz removes 4000 samples.
        this.length = cerevoice_eng.CPRC_abuf_wav_sz(result);

        // Transform CereVoice's transcription to Furhat's standard...
        this.transcription = new Transcription();
        // Holds the last word seen. It is attached only to the next phone and then reset, so only
        // the first phone of each word carries the word.
        String word = null;
        for (int i = 0; i < cerevoice_eng.CPRC_abuf_trans_sz(result); ++i) {
            SWIGTYPE_p_CPRC_abuf_trans trans = cerevoice_eng.CPRC_abuf_get_trans(result, i);
            float start = cerevoice_eng.CPRC_abuf_trans_start(trans);
            float end = cerevoice_eng.CPRC_abuf_trans_end(trans);
            String name = cerevoice_eng.CPRC_abuf_trans_name(trans);
            CPRC_ABUF_TRANS_TYPE type = cerevoice_eng.CPRC_abuf_trans_type(trans);
            if (type == CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_PHONE) {
                // Digits are removed before mapping, so "a1" becomes "a".
                name = name.replaceAll("[0-9]", ""); // remove numbers from the phonemes (CereProc)
                name = phonemapper.map(name, "_s");
                transcription.add(name, word, start, end);
                word = null;
            } else if (type == CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_WORD) {
                word = name;
            }
        }

        // Trim silence
        this.length = (int)(length - transcription.trimSilence() * getSampleRate());
    }

    /**
     * Get the sample rate
     * @return the sample rate
     */
    public int getSampleRate() {
        return cerevoice_eng.CPRC_abuf_wav_srate(result);
    }

    /**
     * Get the audio format (Big endian)
     * @return the audio format
     */
    public AudioFormat getAudioFormatAsBigEndian() {
        // 16-bit signed mono samples.
        return new AudioFormat(getSampleRate(), 16, 1, true, true /* Big endian */);
    }

    /**
     * Get the audio format (Little endian)
     * @return the audio format
     */
    public AudioFormat getAudioFormatAsLittleEndian() {
        return new AudioFormat(getSampleRate(), 16, 1, true, false);
    }

    /**
     * Get the synthesized data as shorts
     * @return the data
     */
    public short[] getDataAsShort() {
        // Only the first length samples are read, one at a time through the native binding, so
        // trimmed samples are left out.
        short[] data = new short[length];
        for (int i = 0; i < length; ++i) {
            data[i] = cerevoice_eng.CPRC_abuf_wav(result, i);
        }
        return data;
    }

    /**
     * Get the synthesized data as bytes
     * @return the data in the little endian format
     */
    public byte[] getDataAsLittleEndian() {
        // Two bytes per 16-bit sample, so 4000 samples need 8000 bytes.
        ByteBuffer byteBuf = ByteBuffer.allocate(length * 2);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        for (short s : getDataAsShort()) {
            byteBuf.putShort(s);
        }
        return byteBuf.array();
    }

    /**
     * Get the length of the synthesized sequence
     * @return the length in number of samples
     */
    public int getLength() {
        return length;
    }

    /**
     * Get the full transcription of the synthesized sequence
     * @return the transcription
     */
    public Transcription getTranscription() {
        return transcription;
    }

    /**
     * Write the synthesized sequence to a wav file
     * @param wavFile the file to write to
     */
    public void writeWav(File wavFile) {
        AudioFormat format = getAudioFormatAsLittleEndian();
        byte[] data = getDataAsLittleEndian();
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        // The frame count is bytes divided by frame size (2 for 16-bit mono), giving 8000 / 2 =
        // 4000 frames.
        AudioInputStream audioInput = new AudioInputStream(byteInput, format, data.length/format.getFrameSize());
        // Write errors are printed and not thrown, so the caller gets no failure signal.
        try {
            AudioSystem.write(audioInput, AudioFileFormat.Type.WAVE, wavFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
