#!/usr/bin/env bash
# Starts the mount stand-in (MountStub.java) behind a socat pty pair: the program opens
# /dev/ttyUSB0 (jSerialComm lists it as "PTY Device"), the stand-in the other side.
# Options go to the stand-in: --version CU1-P02-15, --nvm 8K|16K, --mask 388, --save DIR,
# --load-mode (as a unit left in load mode), --away (not at the home position),
# --not-ready (WiFi never ready after a join).
# Runs until stopped.
set -e
here=$(cd "$(dirname "$0")" && pwd)
link=/dev/ttyUSB0
other=$(mktemp -u /tmp/mount-stub.XXXXXX)
classes=$(mktemp -d)
javac -d "$classes" "$here/MountStub.java"
socat pty,link="$link",raw,echo=0 pty,link="$other",raw,echo=0 &
socat_pid=$!
trap 'kill $socat_pid $stub_pid 2>/dev/null; rm -rf "$classes"' EXIT
trap 'exit 0' TERM INT
while [ ! -e "$other" ] || [ ! -e "$link" ]; do sleep 0.1; done
java -cp "$classes" MountStub "$@" "$other" &
stub_pid=$!
wait $stub_pid
