#!/usr/bin/env python3
"""Stand-in for Amazon Polly (the cloud speech service), for machines that can't reach it.

A local HTTPS server answering the AWS SDK's DescribeVoices (GET /v1/voices) and SynthesizeSpeech
(POST /v1/speech, JSON body) calls in the SDK's REST-JSON protocol. The speech is made by espeak-ng
(its library, through ctypes), which gives the audio together with the times of its words and
phonemes: "pcm" answers with the audio at the sample rate asked for (sox converts it), "json" with
the speech marks asked for (word, and viseme marks derived from the phonemes), one JSON object a
line, timed over that same audio. SSML that espeak-ng can't read is refused as Polly refuses it
(InvalidSsmlException). Any keys are accepted.

Usage: polly.py CERT KEY PORTFILE   serves on a free port of localhost, written to PORTFILE
"""
import ctypes, json, subprocess, ssl, sys, threading
import xml.etree.ElementTree as ET
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Polly voice id -> gender, language code, supported engines, the espeak-ng voice that says it
VOICES = {
    'Joanna': ('Female', 'en-US', ['standard', 'neural'], 'en-us+f3'),
    'Matthew': ('Male', 'en-US', ['standard', 'neural'], 'en-us'),
    'Amy': ('Female', 'en-GB', ['standard'], 'en-gb+f2'),
    'Brian': ('Male', 'en-GB', ['standard'], 'en-gb'),
    'Hans': ('Male', 'de-DE', ['standard'], 'de'),
    'Celine': ('Female', 'fr-FR', ['standard'], 'fr+f3'),
}

# The SSML elements espeak-ng reads; any other makes the text invalid SSML here
SSML_TAGS = {'speak', 'voice', 'prosody', 'say-as', 'mark', 's', 'p', 'sub', 'audio', 'emphasis', 'break'}

# Polly visemes by the first letters of espeak-ng's phoneme names, tried in order ("_" is a pause)
VISEMES = [(('_',), 'sil'), (('tS', 'dZ', 'S', 'Z', 'C'), 'S'), (('p', 'b', 'm'), 'p'), (('f', 'v'), 'f'),
           (('T', 'D'), 'T'), (('k', 'g', 'N', 'h', 'x'), 'k'), (('s', 'z'), 's'), (('r', 'R'), 'r'),
           (('i:',), 'i:'), (('w', 'u', 'U', 'y', 'Y'), 'u'), (('j', 'i', 'I'), 'i'), (('@', '3', 'V'), '@'),
           (('a', 'A'), 'a'), (('e', 'E'), 'e'), (('o',), 'o'), (('O',), 'O')]

WORD, PHONEME = 1, 7  # espeak-ng event types


class Event(ctypes.Structure):
    """espeak_EVENT: the union at its end is read as the phoneme name (char[8])."""
    _fields_ = [('type', ctypes.c_int), ('unique_identifier', ctypes.c_uint), ('text_position', ctypes.c_int),
                ('length', ctypes.c_int), ('audio_position', ctypes.c_int), ('sample', ctypes.c_int),
                ('user_data', ctypes.c_void_p), ('name', ctypes.c_char * 8)]


espeak = ctypes.CDLL('libespeak-ng.so.1')
# Synchronous output, with phoneme events
RATE = espeak.espeak_Initialize(2, 0, None, 0x0001)
samples, events, lock = array('h'), [], threading.Lock()


@ctypes.CFUNCTYPE(ctypes.c_int, ctypes.POINTER(ctypes.c_short), ctypes.c_int, ctypes.POINTER(Event))
def collect(wav, count, event):
    """Keeps the audio and the word and phoneme events that espeak-ng hands over as it speaks."""
    if wav:
        samples.extend(wav[:count])
    i = 0
    while event[i].type != 0:
        e = event[i]
        events.append((e.type, e.text_position, e.length, e.audio_position, e.name.decode()))
        i += 1
    return 0


espeak.espeak_SetSynthCallback(collect)


def speak(text, ssml, voice):
    """The audio (16-bit mono at RATE) and the events of espeak-ng saying the text."""
    with lock:
        del samples[:]
        events.clear()
        espeak.espeak_SetVoiceByName(voice.encode())
        data = text.encode()
        # Character positions, UTF-8 text, SSML when asked
        espeak.espeak_Synth(data, len(data) + 1, 0, 1, 0, 1 | (0x10 if ssml else 0), None, None)
        espeak.espeak_Synchronize()
        return samples.tobytes(), list(events)


def readable(ssml):
    """True when the text is SSML that espeak-ng can read: well-formed, with only its elements."""
    try:
        root = ET.fromstring(ssml)
    except ET.ParseError:
        return False
    return root.tag == 'speak' and all(e.tag in SSML_TAGS for e in root.iter())


def viseme(phoneme):
    return next((v for starts, v in VISEMES if phoneme.startswith(starts)), 't')


def marks(text, events, types):
    """Speech marks, one JSON object a line; start and end are byte offsets in the text. A word
    event of no length (espeak-ng may send one at the end) is no word."""
    lines = []
    for kind, position, length, time, name in events:
        if kind == WORD and length and 'word' in types:
            start, end = position - 1, position - 1 + length
            lines.append({'time': time, 'type': 'word', 'start': len(text[:start].encode()),
                          'end': len(text[:end].encode()), 'value': text[start:end]})
        elif kind == PHONEME and 'viseme' in types:
            lines.append({'time': time, 'type': 'viseme', 'value': viseme(name)})
    return ''.join(json.dumps(line) + '\n' for line in lines).encode()


def resample(pcm, rate):
    if int(rate) == RATE:
        return pcm
    raw = ['-t', 'raw', '-e', 'signed', '-b', '16', '-c', '1', '-r']
    return subprocess.run(['sox', *raw, str(RATE), '-', *raw, rate, '-'], input=pcm,
                          capture_output=True, check=True).stdout


class Polly(BaseHTTPRequestHandler):

    def do_GET(self):
        if self.path.split('?')[0] != '/v1/voices':
            return self.send_error(404)
        voices = [{'Id': id, 'Name': id, 'Gender': gender, 'LanguageCode': language, 'SupportedEngines': engines}
                  for id, (gender, language, engines, _) in VOICES.items()]
        self.reply(200, 'application/json', json.dumps({'Voices': voices}).encode())

    def do_POST(self):
        if self.path != '/v1/speech':
            return self.send_error(404)
        request = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        text, ssml = request['Text'], request.get('TextType') == 'ssml'
        if ssml and not readable(text):
            kind = 'InvalidSsmlException'
            return self.reply(400, 'application/json', json.dumps({'__type': kind, 'message': 'Invalid SSML request'}).encode(),
                              {'x-amzn-ErrorType': kind})
        pcm, events = speak(text, ssml, VOICES[request['VoiceId']][3])
        if request['OutputFormat'] == 'json':
            self.reply(200, 'audio/json', marks(text, events, request.get('SpeechMarkTypes', [])))
        else:
            self.reply(200, 'audio/pcm', resample(pcm, request.get('SampleRate', '16000')))

    def reply(self, status, content_type, body, headers={}):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    cert, key, portfile = sys.argv[1:4]
    server = ThreadingHTTPServer(('localhost', 0), Polly)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    with open(portfile, 'w') as f:
        f.write(str(server.server_address[1]))
    server.serve_forever()
