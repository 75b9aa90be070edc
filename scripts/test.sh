#!/bin/bash
# Builds the app and runs its tests under Robolectric, with the stand-in server (stubs/server) running on loopback.
# Extra arguments go to Maven (e.g. -Dtest=SomeTest).
set -e
cd "$(dirname "$0")/.."
bash scripts/server.sh start
trap 'bash scripts/server.sh stop' EXIT
mvn -B test -Dstub.hosts="$PWD/.stub-server/hosts" "$@"
