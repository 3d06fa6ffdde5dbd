#!/usr/bin/env python3
"""Stand-in for a sound card's clock, part of the ALSA stand-in (soundcard.sh).

ALSA's file and null plugins move sound as fast as it is asked for; a real card moves it at its
sample rate. This keeps both directions at 16 kHz, 16 bit, mono (32000 bytes a second):
  capture:  loops the raw speech file into the capture FIFO that the microphone reads
  playback: drains the playback FIFO that the speaker writes, and drops the sound
Usage: pump.py SPEECH_RAW CAPTURE_FIFO PLAYBACK_FIFO
"""
import fcntl
import sys
import threading
import time

RATE = 32000
CHUNK = RATE // 50
F_SETPIPE_SZ = 1031


def small_pipe(f):
    try:
        fcntl.fcntl(f, F_SETPIPE_SZ, 4096)
    except OSError:
        pass


def capture(raw, fifo):
    data = open(raw, 'rb').read() or bytes(CHUNK)
    pos = 0
    while True:
        try:
            with open(fifo, 'wb', buffering=0) as out:
                small_pipe(out)
                t = time.monotonic()
                while True:
                    chunk = data[pos:pos + CHUNK]
                    out.write(chunk)
                    pos = (pos + len(chunk)) % len(data)
                    t += len(chunk) / RATE
                    time.sleep(max(0, t - time.monotonic()))
        except BrokenPipeError:
            pass  # the line was closed; wait for the next one


def playback(fifo):
    while True:
        with open(fifo, 'rb', buffering=0) as inp:
            small_pipe(inp)
            t = time.monotonic()
            while True:
                chunk = inp.read(CHUNK)
                if not chunk:
                    break
                t = max(t, time.monotonic() - 0.1) + len(chunk) / RATE
                time.sleep(max(0, t - time.monotonic()))


threading.Thread(target=playback, args=(sys.argv[3],), daemon=True).start()
capture(sys.argv[1], sys.argv[2])
