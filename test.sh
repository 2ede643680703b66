#!/bin/bash
# Builds the app and runs its tests, with stubs/www served on localhost for the remote tracks.
cd "$(dirname "$0")"
python3 -m http.server 18765 --bind 127.0.0.1 --directory stubs/www >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test "$@"
