/*
 * Stand-in for the Acapela text-to-speech library (loaded by JNA as Acapela/AcaTTS.64.so from a
 * folder on java.library.path), which can't be had here: a plain engine with the functions the
 * runtime calls. Letters become phones by spelling (one viseme of the 22 standard ones each);
 * each phone is a tone (vowels, liquids), noise (fricatives) or a closure and burst (stops) at
 * the voice's pitch, with silence at the edges and after punctuation. BabTTS_Write writes the
 * sound as a WAV file, then tells the callback every phone (its viseme and duration are asked
 * for with the message info), the start of every word and the end.
 * Build: gcc -shared -fPIC -o DIR/Acapela/AcaTTS.64.so acatts.c -lm
 */
#include <ctype.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define E_NOERROR 0
#define E_NOMEM (-1)
#define E_NOTVALIDPARAMETER (-10)
#define E_FILEOPEN (-15)
#define E_NOTIMPLEMENTED (-21)

#define PARAM_MSGMASK 17
#define EVENT_PHONE 0x80000000u
#define EVENT_WORD 1u
#define MSG_END 0x2001
#define MSG_WORD 0x2004
#define MSG_PHONE 0x2006
#define TAG_SAPI 0x40

typedef int (*babtts_proc)(void *instance, int event, uintptr_t param1, uintptr_t param2);

/* The voice info as the caller lays it out (version 2). */
typedef struct {
    uint32_t dwStructSize, dwStructVersion;
    char szName[32], szSpeaker[32], szBase[32], szNlpEngine[32], szLanguage[32],
         szLanguageDisplay[32], szDataVersion[32], szNlpEngineVersion[32];
    int Freq, Type, Synth, Gender, Age;
    char szLanguageCode[8], szLanguageISOCode[8], szDialect[32];
    int16_t wLangID;
    uint32_t dwCodePage;
    char szStyle[262];
    uint32_t dwSpeed;
    char szPath[250], szLanguagePath[250];
} BABTTSINFO2;

/* The voices: name, speaker, language, ISO code, rate in kHz, gender (0 male, 1 female), pitch in Hz. */
static const struct voice {
    const char *name, *speaker, *language, *iso;
    int freq, gender, pitch;
} voices[] = {
    {"Oskar22k", "Oskar", "US English", "en-US", 22, 0, 120},
};
#define NUM_VOICES (sizeof voices / sizeof voices[0])

typedef struct { int viseme, ms, word; } phone;

typedef struct {
    const struct voice *voice;
    babtts_proc callback;
    uintptr_t mask;
    phone *phones;
    size_t count, size;
} instance;

/* The viseme of each letter a..z. */
static const int letter_viseme[26] = {1, 21, 20, 19, 4, 18, 20, 12, 6, 16, 20, 14, 21, 19, 8, 21, 20, 13, 15, 19, 7, 18, 7, 15, 6, 15};

static int is_vowel(int v) { return v >= 1 && v <= 11; }

int BabTTS_Init(void) { return 1; }

int BabTTS_Uninit(void) { return 1; }

long BabTTS_GetNumVoices(void) { return NUM_VOICES; }

int BabTTS_EnumVoices(int index, char *key) {
    if (index < 0 || index >= (int) NUM_VOICES) return E_NOTVALIDPARAMETER;
    strcpy(key, voices[index].name);
    return E_NOERROR;
}

static const struct voice *find_voice(const char *key) {
    for (size_t i = 0; i < NUM_VOICES; i++)
        if (strcmp(voices[i].name, key) == 0) return &voices[i];
    return NULL;
}

int BabTTS_GetVoiceInfoExImpl(const char *key, BABTTSINFO2 *info) {
    const struct voice *v = find_voice(key);
    if (v == NULL) return E_NOTVALIDPARAMETER;
    snprintf(info->szName, sizeof info->szName, "%s", v->name);
    snprintf(info->szSpeaker, sizeof info->szSpeaker, "%s", v->speaker);
    snprintf(info->szLanguage, sizeof info->szLanguage, "%s", v->language);
    snprintf(info->szLanguageISOCode, sizeof info->szLanguageISOCode, "%s", v->iso);
    info->Freq = v->freq;
    info->Gender = v->gender;
    return E_NOERROR;
}

void *BabTTS_Create(void) { return calloc(1, sizeof(instance)); }

int BabTTS_Open(instance *h, const char *key, int flags) {
    h->voice = find_voice(key);
    return h->voice ? E_NOERROR : E_NOTVALIDPARAMETER;
}

int BabTTS_Close(instance *h) {
    free(h->phones);
    free(h);
    return E_NOERROR;
}

int BabTTS_SetCallback(instance *h, babtts_proc callback, uint32_t format) {
    h->callback = callback;
    return E_NOERROR;
}

int BabTTS_SetSettings(instance *h, int param, uintptr_t value) {
    if (param != PARAM_MSGMASK) return E_NOTIMPLEMENTED;
    h->mask = value;
    return E_NOERROR;
}

static int add_phone(instance *h, int viseme, int ms, int word) {
    phone *last = h->count ? &h->phones[h->count - 1] : NULL;
    /* Silences in a row make one. */
    if (last && viseme == 0 && last->viseme == 0) {
        last->ms += ms;
        return E_NOERROR;
    }
    if (h->count == h->size) {
        h->size = h->size ? 2 * h->size : 64;
        h->phones = realloc(h->phones, h->size * sizeof(phone));
        if (h->phones == NULL) return E_NOMEM;
    }
    h->phones[h->count++] = (phone) {viseme, ms, word};
    return E_NOERROR;
}

/* The phones of the text; a word's first phone has word set to the word's byte position + 1. */
static int transcribe(instance *h, const char *text, int tags) {
    int word = 0, prev = -1;
    h->count = 0;
    add_phone(h, 0, 100, 0);
    for (const char *p = text; *p; p++) {
        if (tags && *p == '<') {
            /* A SAPI tag is no text. */
            const char *end = strchr(p, '>');
            if (end == NULL) break;
            p = end;
            continue;
        }
        int c = tolower((unsigned char) *p);
        if (c >= 'a' && c <= 'z') {
            int v = letter_viseme[c - 'a'];
            /* A doubled letter ("ll") is one phone. */
            if (c != prev && add_phone(h, v, is_vowel(v) ? 110 : 70, word ? 0 : (int) (p - text) + 1)) return E_NOMEM;
            word = 1;
            prev = c;
        } else if (!(c & 0x80) && !isdigit(c)) {
            word = 0;
            prev = -1;
            if (strchr(".,;:!?", c) && add_phone(h, 0, 200, 0)) return E_NOMEM;
        }
    }
    return add_phone(h, 0, 150, 0);
}

static void put32(FILE *f, uint32_t v) { fputc(v & 255, f); fputc(v >> 8 & 255, f); fputc(v >> 16 & 255, f); fputc(v >> 24, f); }
static void put16(FILE *f, int v) { fputc(v & 255, f); fputc(v >> 8 & 255, f); }

/* Writes the phones' sound as a 16-bit mono WAV file at the voice's rate. */
static int render(instance *h, const char *file) {
    int rate = h->voice->freq * 1000;
    uint32_t samples = 0;
    for (size_t i = 0; i < h->count; i++) samples += h->phones[i].ms * rate / 1000;
    FILE *f = fopen(file, "wb");
    if (f == NULL) return E_FILEOPEN;
    fwrite("RIFF", 1, 4, f); put32(f, 36 + 2 * samples); fwrite("WAVEfmt ", 1, 8, f);
    put32(f, 16); put16(f, 1); put16(f, 1); put32(f, rate); put32(f, 2 * rate); put16(f, 2); put16(f, 16);
    fwrite("data", 1, 4, f); put32(f, 2 * samples);
    unsigned seed = 1;
    double pitch = h->voice->pitch, ramp = rate / 200.0;
    for (size_t i = 0; i < h->count; i++) {
        int v = h->phones[i].viseme, n = h->phones[i].ms * rate / 1000;
        /* Each vowel viseme has a second tone of its own. */
        double formant = 300 + 60 * v;
        for (int s = 0; s < n; s++) {
            double t = (double) s / rate, tone = sin(2 * M_PI * pitch * t), value;
            seed = seed * 1103515245 + 12345;
            double noise = (seed >> 16 & 0x7fff) / 16383.5 - 1;
            if (v == 0) value = 0;
            else if (is_vowel(v)) value = 0.25 * tone + 0.12 * sin(4 * M_PI * pitch * t) + 0.08 * sin(2 * M_PI * formant * t);
            else if (v >= 15 && v <= 18) value = 0.1 * noise;
            else if (v >= 19) value = s > 0.6 * n ? 0.15 * noise : 0; /* closure, then the burst */
            else value = 0.15 * tone;
            double envelope = fmin(1, fmin(s, n - 1 - s) / ramp);
            put16(f, (int) lround(value * envelope * 32767));
        }
    }
    return fclose(f) ? E_FILEOPEN : E_NOERROR;
}

int BabTTS_Write(instance *h, const char *text, const char *file, int flags) {
    int error = transcribe(h, text, flags & TAG_SAPI);
    if (error == E_NOERROR) error = render(h, file);
    if (error != E_NOERROR || h->callback == NULL) return error;
    for (size_t i = 0; i < h->count; i++) {
        if (h->phones[i].word && (h->mask & EVENT_WORD)) h->callback(h, MSG_WORD, 0, h->phones[i].word - 1);
        if (h->mask & EVENT_PHONE) h->callback(h, MSG_PHONE, 0, i);
    }
    h->callback(h, MSG_END, 0, 0);
    return E_NOERROR;
}

/* The message info of a phone message is the phone's number. */
int BabTTS_PhoGetViseme(instance *h, uintptr_t info, int *viseme) {
    if (info >= h->count) return E_NOTVALIDPARAMETER;
    *viseme = h->phones[info].viseme;
    return E_NOERROR;
}

int BabTTS_PhoGetDuration(instance *h, uintptr_t info, int *duration) {
    if (info >= h->count) return E_NOTVALIDPARAMETER;
    *duration = h->phones[info].ms;
    return E_NOERROR;
}
