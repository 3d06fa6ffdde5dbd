// Stand-in for the CereVoice SDK's Java binding, which no registry serves: loads a voice (a
// properties text, see SWIGTYPE_p_CPRC_engine) and synthesizes text with a plain engine. Letters
// become phones by simple spelling rules; each phone is a short tone (vowels, nasals, liquids),
// noise (fricatives) or a closure and burst (stops) at the voice's pitch, with silence at the
// edges and after punctuation. Vowels carry a stress digit ("aa1"), as the caller expects.
package com.cereproc.cerevoice_eng;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class cerevoice_eng {

    private static final List<String> VOWELS = Arrays.asList("aa", "ae", "ah", "ao", "aw", "ay", "eh", "er", "ey", "ih", "iy", "ow", "oy", "uh", "uw");
    private static final List<String> FRICATIVES = Arrays.asList("f", "s", "sh", "th", "hh", "v", "z", "zh", "dh");
    private static final List<String> STOPS = Arrays.asList("p", "t", "k", "ch", "b", "d", "g", "jh");
    private static final List<String> VOICED = Arrays.asList("v", "z", "zh", "dh", "b", "d", "g", "jh");

    /** Spellings tried longest first: two letters, then one. */
    private static final Map<String, String> SPELLING = new LinkedHashMap<>();
    static {
        String[] rules = {"sh sh", "ch ch", "th th", "ng ng", "ph f", "ck k", "ee iy", "ea iy", "oo uw", "ou aw",
                "ow ow", "ai ey", "ay ey", "oi oy", "er er", "a ae", "b b", "c k", "d d", "e eh", "f f", "g g",
                "h hh", "i ih", "j jh", "k k", "l l", "m m", "n n", "o aa", "p p", "q k", "r r", "s s", "t t",
                "u ah", "v v", "w w", "x k_s", "y iy", "z z"};
        for (String rule : rules) {
            String[] parts = rule.split(" ");
            SPELLING.put(parts[0], parts[1]);
        }
    }

    private static final float EDGE_SILENCE = 0.1f;
    private static final float PAUSE = 0.2f;

    /** Loads the voice in the file; null when it cannot be read. */
    public static SWIGTYPE_p_CPRC_engine CPRC_load_engine(String voiceFile) {
        Properties info = new Properties();
        try (InputStream in = new FileInputStream(voiceFile)) {
            info.load(in);
        } catch (IOException e) {
            return null;
        }
        return new SWIGTYPE_p_CPRC_engine(info);
    }

    /** A value of the voice: VOICE_NAME, SEX, LANGUAGE or SAMPLE_RATE; null when not given. */
    public static String CPRC_engine_voice_info(SWIGTYPE_p_CPRC_engine eng, String key) {
        return eng.info.getProperty(key);
    }

    /** Synthesizes the text (tags are skipped) into a new audio buffer. */
    public static SWIGTYPE_p_CPRC_abuf CPRC_engine_speak(SWIGTYPE_p_CPRC_engine eng, String text) {
        int srate = Integer.parseInt(eng.info.getProperty("SAMPLE_RATE", "22050"));
        double pitch = "female".equalsIgnoreCase(eng.info.getProperty("SEX")) ? 210 : 120;
        List<SWIGTYPE_p_CPRC_abuf_trans> trans = new ArrayList<>();
        float time = addPhone(trans, "sil", 0f, EDGE_SILENCE);
        String plain = Normalizer.normalize(text.replaceAll("<[^>]*>", " "), Normalizer.Form.NFD);
        for (String token : plain.trim().split("\\s+")) {
            String word = token.replaceAll("^\\p{Punct}+|\\p{Punct}+$", "");
            // Digits and symbols are not turned into words here, unlike a full engine's text
            // normalization, so a token of digits alone adds no word to the transcription.
            List<String> phones = toPhones(word.toLowerCase());
            if (!phones.isEmpty()) {
                int wordIndex = trans.size();
                trans.add(null);
                float start = time;
                // Stress here always falls on the first vowel of each word, unlike the real
                // engine, which takes stress from its lexicon; for example, "banana" gives ae1,
                // ae0, ae0.
                boolean stressed = false;
                for (String phone : phones) {
                    if (VOWELS.contains(phone)) {
                        phone += stressed ? "0" : "1";
                        stressed = true;
                    }
                    time = addPhone(trans, phone, time, duration(phone));
                }
                trans.set(wordIndex, new SWIGTYPE_p_CPRC_abuf_trans(CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_WORD, word, start, time));
            }
            if (token.matches(".*[.,;:!?]$")) {
                time = addPhone(trans, "sil", time, PAUSE);
            }
        }
        time = addPhone(trans, "sil", time, 2 * EDGE_SILENCE);
        return new SWIGTYPE_p_CPRC_abuf(render(trans, Math.round(time * srate), srate, pitch, text.hashCode()), srate, trans);
    }

    private static List<String> toPhones(String word) {
        List<String> phones = new ArrayList<>();
        int i = 0;
        while (i < word.length()) {
            String two = i + 2 <= word.length() ? SPELLING.get(word.substring(i, i + 2)) : null;
            String one = SPELLING.get(word.substring(i, i + 1));
            if (two != null) {
                phones.addAll(Arrays.asList(two.split("_")));
                i += 2;
            } else {
                // Letters with no rule (digits, marks left by decomposing accents) are not spoken.
                if (one != null) phones.addAll(Arrays.asList(one.split("_")));
                i += 1;
            }
        }
        return phones;
    }

    private static float duration(String phone) {
        String bare = phone.replaceAll("[0-9]", "");
        if (VOWELS.contains(bare)) return 0.12f;
        if (STOPS.contains(bare)) return 0.08f;
        return 0.07f;
    }

    private static float addPhone(List<SWIGTYPE_p_CPRC_abuf_trans> trans, String phone, float start, float length) {
        trans.add(new SWIGTYPE_p_CPRC_abuf_trans(CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_PHONE, phone, start, start + length));
        return start + length;
    }

    private static short[] render(List<SWIGTYPE_p_CPRC_abuf_trans> trans, int length, int srate, double pitch, long seed) {
        short[] wav = new short[length];
        Random noise = new Random(seed);
        int ramp = srate / 200;
        for (SWIGTYPE_p_CPRC_abuf_trans t : trans) {
            if (t.type != CPRC_ABUF_TRANS_TYPE.CPRC_ABUF_TRANS_PHONE) continue;
            String phone = t.name.replaceAll("[0-9]", "");
            int from = Math.round(t.start * srate);
            int to = Math.min(length, Math.round(t.end * srate));
            // Each vowel gets its own second tone, so vowels sound different from one another.
            double formant = 300 + 100 * (VOWELS.indexOf(phone) % 6);
            for (int i = from; i < to; i++) {
                double tone = Math.sin(2 * Math.PI * pitch * i / srate);
                double value;
                if (phone.equals("sil")) {
                    value = 0;
                } else if (VOWELS.contains(phone)) {
                    value = 0.25 * tone + 0.12 * Math.sin(4 * Math.PI * pitch * i / srate) + 0.08 * Math.sin(2 * Math.PI * formant * i / srate);
                } else if (FRICATIVES.contains(phone)) {
                    value = 0.08 * (noise.nextDouble() * 2 - 1) + (VOICED.contains(phone) ? 0.08 * tone : 0);
                } else if (STOPS.contains(phone)) {
                    // Closure for the first 60 %, then the release burst.
                    boolean burst = i - from > 0.6 * (to - from);
                    value = burst ? 0.15 * (noise.nextDouble() * 2 - 1) : (VOICED.contains(phone) ? 0.05 * tone : 0);
                } else {
                    value = 0.15 * tone;
                }
                double envelope = Math.min(1.0, Math.min(i - from, to - 1 - i) / (double) ramp);
                wav[i] = (short) Math.round(value * envelope * Short.MAX_VALUE);
            }
        }
        return wav;
    }

    public static int CPRC_abuf_wav_sz(SWIGTYPE_p_CPRC_abuf abuf) {
        return abuf.wav.length;
    }

    public static short CPRC_abuf_wav(SWIGTYPE_p_CPRC_abuf abuf, int i) {
        return abuf.wav[i];
    }

    public static int CPRC_abuf_wav_srate(SWIGTYPE_p_CPRC_abuf abuf) {
        return abuf.srate;
    }

    public static int CPRC_abuf_trans_sz(SWIGTYPE_p_CPRC_abuf abuf) {
        return abuf.trans.size();
    }

    public static SWIGTYPE_p_CPRC_abuf_trans CPRC_abuf_get_trans(SWIGTYPE_p_CPRC_abuf abuf, int i) {
        return abuf.trans.get(i);
    }

    public static float CPRC_abuf_trans_start(SWIGTYPE_p_CPRC_abuf_trans trans) {
        return trans.start;
    }

    public static float CPRC_abuf_trans_end(SWIGTYPE_p_CPRC_abuf_trans trans) {
        return trans.end;
    }

    public static String CPRC_abuf_trans_name(SWIGTYPE_p_CPRC_abuf_trans trans) {
        return trans.name;
    }

    public static CPRC_ABUF_TRANS_TYPE CPRC_abuf_trans_type(SWIGTYPE_p_CPRC_abuf_trans trans) {
        return trans.type;
    }
}
