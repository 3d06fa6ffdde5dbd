package brilato.modules.tts;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRC_abuf;
import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRC_engine;
import com.cereproc.cerevoice_eng.cerevoice_eng;

import brilato.records.Transcription;
import brilato.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Synthesizes with one loaded CereVoice voice. The audio is written to the given file as WAV and
 * also returned as a stream of raw samples in getAudioFormat().
 */
class CereVoiceEngine implements SynthesizerEngine {

    private final SynthesizerVoice voice;

    private final SWIGTYPE_p_CPRC_engine engine;

    private final AudioFormat audioFormat;

    CereVoiceEngine(SynthesizerVoice voice, SWIGTYPE_p_CPRC_engine engine) {
        this.voice = voice;
        this.engine = engine;
        int sampleRate = Integer.parseInt(cerevoice_eng.CPRC_engine_voice_info(engine, "SAMPLE_RATE"));
        // 16-bit signed little-endian mono at the voice's rate, as CereVoiceResult gives it.
        this.audioFormat = new AudioFormat(sampleRate, 16, 1, true, false);
    }

    @Override
    public Pair<Transcription, InputStream> synthesize(String text, File file) throws IOException {
        SWIGTYPE_p_CPRC_abuf abuf;
        // Engines of one voice share the loaded CereVoice engine, so they take turns.
        synchronized (engine) {
            abuf = cerevoice_eng.CPRC_engine_speak(engine, text);
        }
        CereVoiceResult result = new CereVoiceResult(abuf, CereVoiceSynthesizer.cere2ups);
        result.writeWav(file);
        return new Pair<>(result.getTranscription(), new ByteArrayInputStream(result.getDataAsLittleEndian()));
    }

    @Override
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public SynthesizerVoice getVoice() {
        return voice;
    }
}
