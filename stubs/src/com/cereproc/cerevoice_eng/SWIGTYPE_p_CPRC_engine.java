// Stand-in for the CereVoice SDK's Java binding, which no registry serves: a handle to an engine
// with one voice loaded. The stand-in's voice file is a properties text with VOICE_NAME, SEX
// (Female/Male), LANGUAGE (e.g. en-GB) and SAMPLE_RATE.
package com.cereproc.cerevoice_eng;

import java.util.Properties;

public final class SWIGTYPE_p_CPRC_engine {
    final Properties info;

    SWIGTYPE_p_CPRC_engine(Properties info) {
        this.info = info;
    }
}
