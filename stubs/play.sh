#!/usr/bin/env bash
# Starts the mod as a player would: builds if needed, starts the replacement servers, then opens the
# console in a run directory (default run/; set RUN to change it). Arguments go to the launcher,
# e.g. --script <file>.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
options=()
if [ -x stubs/servers/start.sh ]; then
    stubs/servers/start.sh >&2
    read -r -a options < stubs/servers/.state/jvm-options
fi
exec java "${options[@]}" -cp "target/classes:$(cat target/classpath.txt)" stubs.launcher.Launcher --run "${RUN:-run}" "$@"
