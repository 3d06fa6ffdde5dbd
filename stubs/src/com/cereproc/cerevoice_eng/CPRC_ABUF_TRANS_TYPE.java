// Stand-in for the CereVoice SDK's Java binding, which no registry serves: the kind of an entry in
// an audio buffer's transcription.
package com.cereproc.cerevoice_eng;

public enum CPRC_ABUF_TRANS_TYPE {
    CPRC_ABUF_TRANS_PHONE,
    CPRC_ABUF_TRANS_WORD
}
