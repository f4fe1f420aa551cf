#!/usr/bin/env bash
# Starts the app here: builds it against the backend stand-in (stubs/backend, started on 127.0.0.1:8790
# in the same run), launches MainActivity under Robolectric and saves its first screen as a PNG.
# Usage: tools/start.sh [png path]   (default target/start.png)
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "${1:-target/start.png}")
mvn -B -q test -Dapi.base.url=http://127.0.0.1:8790/api/v1/ -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dguidewave.screenshot="$out" -DtrimStackTrace=false | grep -E 'stand-in|saved to|ERROR|Exception' || true
[ -s "$out" ] && echo "PNG: $out"
