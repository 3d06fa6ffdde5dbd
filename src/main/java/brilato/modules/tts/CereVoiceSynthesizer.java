package brilato.modules.tts;

import com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRC_engine;
import com.cereproc.cerevoice_eng.cerevoice_eng;

import brilato.event.InitializationException;
import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;
import brilato.util.Gender;
import brilato.util.Language;
import brilato.util.Mapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * The on-board CereVoice voices: every "*.voice" file in the CereVoice folder of the library is
 * loaded into an engine of its own when the synthesizer is made.
 */
public class CereVoiceSynthesizer implements Synthesizer {

    private static Logger logger = CommonUtils.getLogger(CereVoiceSynthesizer.class);

    /**
     * Maps CereVoice phone names (stress digits removed) to the face's phone names. Loaded once
     * from a resource beside this class and shared by all engines.
     */
    static final Mapper cere2ups = new Mapper("cere2ups", CereVoiceSynthesizer.class.getResourceAsStream("cere2ups.map"));

    private static final File VOICE_DIR = new File(FurhatUtil.LIBRARY, "CereVoice");

    private final ArrayList<SynthesizerVoice> voices = new ArrayList<>();

    /** The loaded engine of each voice, by voice name */
    private final HashMap<String, SWIGTYPE_p_CPRC_engine> engines = new HashMap<>();

    public CereVoiceSynthesizer() throws InitializationException {
        logger.debug("Initializing CereVoice synthesizer...");
        File[] voiceFiles = VOICE_DIR.listFiles((dir, name) -> name.endsWith(".voice"));
        if (voiceFiles == null) {
            throw new InitializationException("No CereVoice folder at " + VOICE_DIR.getAbsolutePath());
        }
        try {
            for (File voiceFile : voiceFiles) {
                SWIGTYPE_p_CPRC_engine engine = cerevoice_eng.CPRC_load_engine(voiceFile.getAbsolutePath());
                // A voice that does not load is left out; the others are still offered.
                if (engine == null) {
                    logger.warn("Could not load CereVoice voice " + voiceFile);
                    continue;
                }
                String name = cerevoice_eng.CPRC_engine_voice_info(engine, "VOICE_NAME");
                engines.put(name, engine);
                voices.add(new SynthesizerVoice(this, name,
                        Gender.fromString(cerevoice_eng.CPRC_engine_voice_info(engine, "SEX")),
                        new Language(cerevoice_eng.CPRC_engine_voice_info(engine, "LANGUAGE")), true));
            }
        } catch (UnsatisfiedLinkError e) {
            // The SDK's native library is missing.
            throw new InitializationException(e);
        }
    }

    @Override
    public ArrayList<SynthesizerVoice> getVoices() {
        return voices;
    }

    /**
     * Engines of the same voice share its loaded CereVoice engine.
     */
    @Override
    public SynthesizerEngine getEngine(SynthesizerVoice voice) throws InitializationException {
        SWIGTYPE_p_CPRC_engine engine = engines.get(voice.getName());
        if (engine == null) {
            throw new VoiceNotFoundException(voice);
        }
        return new CereVoiceEngine(voice, engine);
    }

    @Override
    public String getName() {
        return "CereVoice";
    }
}
