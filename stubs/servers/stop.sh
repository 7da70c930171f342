#!/usr/bin/env bash
# Stops the replacement servers started by start.sh.
set -euo pipefail
PIDFILE="$(dirname "$0")/.state/server.pid"
[ -f "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
if kill "$PID" 2>/dev/null; then
    for _ in $(seq 25); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
fi
rm -f "$PIDFILE"
