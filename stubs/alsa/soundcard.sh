#!/bin/bash
# Stand-in for a sound card, for machines that have none: an ALSA configuration, used through
# ALSA_CONFIG_PATH, whose "default" device captures a raw 16 kHz mono speech file (looped) and
# plays into nothing; pump.py keeps both at the card's pace. Java Sound then sees a "default"
# device with a microphone line and a speaker line.
# Usage: soundcard.sh COMMAND [ARGS...]   runs the command with the stand-in in place
# SPEECH_RAW may name the raw speech file (16 kHz, 16 bit, mono); by default espeak-ng and sox
# make one.
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=$(mktemp -d /tmp/soundcard.XXXXXX)
mkfifo "$run/capture.fifo" "$run/playback.fifo"
speech=${SPEECH_RAW:-$run/speech.raw}
if [ ! -s "$speech" ]; then
    espeak-ng -v en-us -s 140 --stdout "Hello there. What is the weather like today?" \
        | sox -t wav - -t raw -r 16000 -c 1 -b 16 -e signed-integer "$speech" pad 0 2
fi
cat > "$run/asound.conf" <<CONF
pcm.!default {
    type asym
    playback.pcm "speaker"
    capture.pcm "microphone"
}
pcm.speaker {
    type plug
    slave {
        pcm "speakerfile"
        format S16_LE
        rate 16000
        channels 1
    }
}
pcm.speakerfile {
    type file
    slave.pcm "nothing"
    file "$run/playback.fifo"
    format "raw"
}
pcm.microphone {
    type file
    slave.pcm "nothing"
    file "/dev/null"
    infile "$run/capture.fifo"
    format "raw"
}
pcm.nothing {
    type null
}
CONF
python3 "$here/pump.py" "$speech" "$run/capture.fifo" "$run/playback.fifo" &
pump=$!
trap 'kill $pump 2>/dev/null; rm -rf "$run"' EXIT
export ALSA_CONFIG_PATH="$run/asound.conf"
"$@"
