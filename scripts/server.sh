#!/bin/bash
# Starts or stops the stand-in server (stubs/server/server.py) in the background; its state is in .stub-server/.
# STUB_ADDR=127.0.0.N serves on another loopback address, with .stub-server/hosts pointing the names there.
cd "$(dirname "$0")/.."
mkdir -p .stub-server
addr=${STUB_ADDR:-127.0.0.1}
case "$1" in
  start)
    bash "$0" stop
    sed "s/^127\.0\.0\.1 /$addr /" stubs/hosts > .stub-server/hosts
    python3 stubs/server/server.py --addr "$addr" > .stub-server/server.log 2>&1 &
    echo $! > .stub-server/pid
    for i in $(seq 50); do grep -q 'stub server ready' .stub-server/server.log && exit 0; sleep 0.2; done
    cat .stub-server/server.log; exit 1 ;;
  stop)
    [ -f .stub-server/pid ] && kill "$(cat .stub-server/pid)" 2>/dev/null; rm -f .stub-server/pid; true ;;
esac
