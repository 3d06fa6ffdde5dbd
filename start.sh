#!/bin/bash
# Builds the runtime and starts it with the stand-ins of stubs/ for the hosts this machine lacks.
# Usage: ./start.sh [--robot] [ROOT]   ROOT: the root folder (properties, models, logs, cache);
# default ./run. --robot: robot mode, with the AudioCore and Acapela stand-ins.
set -e
virtual=true; [ "$1" = --robot ] && virtual=false && shift
here=$(cd "$(dirname "$0")" && pwd)
root=$(mkdir -p "${1:-$here/run}" && cd "${1:-$here/run}" && pwd)
cd "$here"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
[ -d "$root/models" ] || cp -r "$here/models" "$root/"  # the face models, into a new root
cp="$here/target/classes:$(cat "$here/target/classpath.txt")"
robot=()
if [ $virtual = false ]; then
    # the Acapela library where JNA finds it (java.library.path takes LD_LIBRARY_PATH), and AudioCore
    mkdir -p target/native/Acapela
    gcc -shared -fPIC -o target/native/Acapela/AcaTTS.64.so stubs/acapela/acatts.c -lm
    export LD_LIBRARY_PATH="$here/target/native${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
    robot=("$here/stubs/audiocore/audiocore.sh" "$cp")
fi
cd "$root"
exec "$here/stubs/polly/polly.sh" "$here/stubs/alsa/soundcard.sh" "${robot[@]}" java \
    -Dbrilato.root="$root" \
    -Dbrilato.virtual=$virtual \
    -Dbrilato.library="$here/stubs/library" \
    -cp "$cp" \
    brilato.server.MainKt
