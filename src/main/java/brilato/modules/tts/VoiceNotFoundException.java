package brilato.modules.tts;

import brilato.event.InitializationException;

/**
 * Signals that a particular voice does not exist in the database.
 *
 */
public class VoiceNotFoundException extends InitializationException {

    /**
     * Create an exception with a message
     * @param message the error message
     */
    public VoiceNotFoundException(String message) {
        super(message);
    }

    /**
     * Create an exception associated with a particular voice
     * @param voice the voice
     */
    public VoiceNotFoundException(SynthesizerVoice voice) {
        // The message names the voice, as in "SynthesizerVoice 'X' not found". The voice must not
        // be null, since getName is called on it.
        super("SynthesizerVoice '" + voice.getName() + "' not found");
    }
}
