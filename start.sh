#!/bin/bash
# Builds the runtime and starts it with the stand-ins of stubs/ for the hosts this machine lacks.
# Usage: ./start.sh [ROOT]   ROOT: the root folder (properties, models, logs, cache); default ./run
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(mkdir -p "${1:-$here/run}" && cd "${1:-$here/run}" && pwd)
cd "$here"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cd "$root"
exec "$here/stubs/alsa/soundcard.sh" java \
    -Dbrilato.root="$root" \
    -Dbrilato.library="$here/stubs/library" \
    -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" \
    brilato.server.MainKt
