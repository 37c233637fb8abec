#!/usr/bin/env bash
# The start command: build/start.sh MUSIC_FOLDER SCREENSHOT.png
# Runs the app under Robolectric (src/test/java/mr/dzianis/music_player/StartApp.java) with the audio files of
# MUSIC_FOLDER in the device's music folder, writes a PNG of the main screen and prints its visible texts.
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: build/start.sh MUSIC_FOLDER SCREENSHOT.png" >&2; exit 2; }
music=$(readlink -f "$1"); png=$(readlink -f "$2")
cd "$(dirname "$0")/.."
mvn -B -q test-compile surefire:test@default-test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.music="$music" -Dstart.png="$png" -DredirectTestOutput=false
