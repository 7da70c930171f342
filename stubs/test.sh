#!/usr/bin/env bash
# The README's test command: starts the replacement servers, runs the build and tests, stops the servers.
set -euo pipefail
cd "$(dirname "$0")/.."
stubs/servers/start.sh
trap 'stubs/servers/stop.sh' EXIT
mvn -B -q test
