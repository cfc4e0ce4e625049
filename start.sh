#!/bin/bash
# Start command: serves stubs/feed on localhost:8765, runs the app under Robolectric (StartApp), then stops the server.
cd "$(dirname "$0")"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/feed >/dev/null 2>&1 &
trap "kill $!" EXIT
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false | grep -v '^\[\|^$'
