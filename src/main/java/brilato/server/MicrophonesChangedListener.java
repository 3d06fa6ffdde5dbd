package brilato.server;

import brilato.event.responses.ResponseMicrophones;

/**
 * Told about the microphone state when it changes, and once when registered.
 */
public interface MicrophonesChangedListener {

    void microphonesChanged(ResponseMicrophones event);
}
