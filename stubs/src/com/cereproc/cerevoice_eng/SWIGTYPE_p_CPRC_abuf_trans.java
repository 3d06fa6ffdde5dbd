// Stand-in for the CereVoice SDK's Java binding, which no registry serves: a handle to one entry
// (a phone or a word, with its times in seconds) of an audio buffer's transcription.
package com.cereproc.cerevoice_eng;

public final class SWIGTYPE_p_CPRC_abuf_trans {
    final CPRC_ABUF_TRANS_TYPE type;
    final String name;
    final float start;
    final float end;

    SWIGTYPE_p_CPRC_abuf_trans(CPRC_ABUF_TRANS_TYPE type, String name, float start, float end) {
        this.type = type;
        this.name = name;
        this.start = start;
        this.end = end;
    }
}
