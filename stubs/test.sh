#!/usr/bin/env bash
# Builds the SDK and runs all tests, with the stand-in server (stubs/server/Server.java) running for them.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/server/Server.java > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; do
  if ! kill -0 $server 2>/dev/null; then cat target/server.log; echo "stand-in server did not start" >&2; exit 1; fi
  sleep 1
done
mvn -B test
