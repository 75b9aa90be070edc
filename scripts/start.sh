#!/bin/bash
# Starts the app: the stand-in server, then, under Robolectric, the Application and the manifest's launcher
# (src/test/java/com/briveno/wukongzhujiao/AppLaunch.java), which print the first screen; then stops the server.
set -e
cd "$(dirname "$0")/.."
bash scripts/server.sh start
trap 'bash scripts/server.sh stop' EXIT
mvn -B -q test -Dstub.hosts="$PWD/.stub-server/hosts" -Dtest=AppLaunch "$@"
