#!/usr/bin/env bash
# Starts the backend stand-in (stubs/backend) alone on 127.0.0.1:${1:-8790}, with demo accounts; Ctrl-C stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile -Dapi.base.url=http://127.0.0.1:${1:-8790}/api/v1/
mvn -B -q org.codehaus.mojo:exec-maven-plugin:3.6.4:java -Dexec.classpathScope=test \
  -Dexec.mainClass=com.pelranor.guidewave.stub.BackendStubMainKt -Dexec.args="${1:-8790}"
