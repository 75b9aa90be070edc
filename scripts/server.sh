#!/bin/bash
# Starts or stops the stand-in server (stubs/server/server.py) in the background; its state is in .stub-server/.
cd "$(dirname "$0")/.."
mkdir -p .stub-server
case "$1" in
  start)
    bash "$0" stop
    python3 stubs/server/server.py > .stub-server/server.log 2>&1 &
    echo $! > .stub-server/pid
    for i in $(seq 50); do grep -q 'stub server ready' .stub-server/server.log && exit 0; sleep 0.2; done
    cat .stub-server/server.log; exit 1 ;;
  stop)
    [ -f .stub-server/pid ] && kill "$(cat .stub-server/pid)" 2>/dev/null; rm -f .stub-server/pid; true ;;
esac
