#!/usr/bin/env bash
# Developer helper: one Maven build at a time (2 cores), errors summarised.
# Usage: tools/compile.sh            -> compile main + tests, print Kotlin errors
#        tools/compile.sh test ARGS  -> run tests (e.g. -Dtest=FooTest)
cd "$(dirname "$0")/.." || exit 2
LOG=${LOG:-/tmp/guidewave-build-$$.log}
goal=test-compile; [ "${1:-}" = test ] && { goal=test; shift; }
exec 9>/tmp/guidewave-build.lock
flock 9
mvn -B -q $goal -Dapi.base.url=http://127.0.0.1:8790/api/v1/ "$@" >"$LOG" 2>&1; rc=$?
grep -E '^(e|w): |ERROR|Tests run:|FAIL|expected|Exception' "$LOG" | grep -v '^w: ' | head -${LINES_MAX:-150}
echo "exit $rc (full log: $LOG)"
exit $rc
