// Stand-in for the CereVoice SDK's Java binding, which no registry serves: a handle to the audio
// buffer of one synthesized text (16-bit mono samples, their rate, and the transcription).
package com.cereproc.cerevoice_eng;

import java.util.List;

public final class SWIGTYPE_p_CPRC_abuf {
    final short[] wav;
    final int srate;
    final List<SWIGTYPE_p_CPRC_abuf_trans> trans;

    SWIGTYPE_p_CPRC_abuf(short[] wav, int srate, List<SWIGTYPE_p_CPRC_abuf_trans> trans) {
        this.wav = wav;
        this.srate = srate;
        this.trans = trans;
    }
}
