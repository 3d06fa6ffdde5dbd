#!/bin/bash
# Runs a command with the AudioCore stand-in (AudioCore.java) beside it: starts it, waits until it
# takes requests, runs the command and stops it when the command ends.
# Usage: audiocore.sh CLASSPATH COMMAND [ARGS...]   CLASSPATH: one holding jzmq's jar
here=$(cd "$(dirname "$0")" && pwd)
java -cp "$1" "$here/AudioCore.java" &
core=$!
trap 'kill $core 2>/dev/null' EXIT
shift
until (exec 3<>/dev/tcp/localhost/5576) 2>/dev/null; do sleep 0.2; done
"$@"
