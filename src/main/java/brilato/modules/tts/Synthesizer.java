package brilato.modules.tts;

import brilato.event.InitializationException;

import java.util.ArrayList;

/**
 * Represents a TTS engine.
 * 
 */
public interface Synthesizer {

    /**
     * Return all voices available for this synthesizer.
     * @return a list of voices
     */
    ArrayList<SynthesizerVoice> getVoices();

    /**
     * Create an engine for the given voice
     * @param voice the voice to retrieve an engine from
     * @return an engine for this voice
     * @throws InitializationException if the voice doesn't exist
     */
    SynthesizerEngine getEngine(SynthesizerVoice voice) throws InitializationException;

    /**
     * Get the name of the synthesizer
     * @return the name
     */
    String getName();
}
