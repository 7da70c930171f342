#!/usr/bin/env bash
# Starts the replacement servers (server.js: Fish Audio, Cartesia, Gemini and the profile portal)
# on 127.0.0.1:443 in the background. At first start it makes a CA and a server certificate for
# every host name, a Java trust store holding the CA and a hosts file, all in .state/. It prints the
# JVM options that let the mod reach the servers by their real names and writes them to
# .state/jvm-options. Running it again while the server runs only prints the options.
set -euo pipefail
cd "$(dirname "$0")"
STATE="$PWD/.state"
PASSWORD=changeit
NAMES="api.fish.audio api.cartesia.ai generativelanguage.googleapis.com profiles-portal.example profiles.example ugc-profiles.example profile-portal.example localhost"
mkdir -p "$STATE"
SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO=sudo

if ! command -v espeak-ng >/dev/null || ! command -v sox >/dev/null; then
    $SUDO apt-get update -q && $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q espeak-ng sox
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

if [ ! -f "$STATE/truststore.p12" ]; then
    rm -f "$STATE"/ca.* "$STATE"/server.*
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Verity replacement servers CA" \
        -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
        -keyout "$STATE/ca.key" -out "$STATE/ca.pem" 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -subj "/CN=api.fish.audio" \
        -keyout "$STATE/server.key" -out "$STATE/server.csr" 2>/dev/null
    printf 'subjectAltName=%s,IP:127.0.0.1\nextendedKeyUsage=serverAuth\n' \
        "$(printf 'DNS:%s,' $NAMES | sed 's/,$//')" > "$STATE/server.ext"
    openssl x509 -req -in "$STATE/server.csr" -CA "$STATE/ca.pem" -CAkey "$STATE/ca.key" -CAcreateserial \
        -days 3650 -extfile "$STATE/server.ext" -out "$STATE/server.pem" 2>/dev/null
    keytool -importcert -noprompt -alias verity-replacement-ca -file "$STATE/ca.pem" \
        -keystore "$STATE/truststore.p12" -storetype PKCS12 -storepass "$PASSWORD" >/dev/null 2>&1
fi
for name in $NAMES; do echo "127.0.0.1 $name"; done > "$STATE/hosts"
OPTIONS="-Djdk.net.hosts.file=$STATE/hosts -Djavax.net.ssl.trustStore=$STATE/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASSWORD"
echo "$OPTIONS" > "$STATE/jvm-options"

answers() {
    curl -s -o /dev/null --max-time 2 --cacert "$STATE/ca.pem" --resolve api.fish.audio:443:127.0.0.1 https://api.fish.audio/
}
if [ -f "$STATE/server.pid" ] && kill -0 "$(cat "$STATE/server.pid")" 2>/dev/null && answers; then
    echo "$OPTIONS"
    exit 0
fi
setsid node server.js >>"$STATE/server.log" 2>&1 </dev/null &
echo $! > "$STATE/server.pid"
for _ in $(seq 50); do
    if answers; then
        echo "$OPTIONS"
        exit 0
    fi
    kill -0 "$(cat "$STATE/server.pid")" 2>/dev/null || break
    sleep 0.2
done
echo "The replacement servers did not start; see $STATE/server.log:" >&2
tail -n 20 "$STATE/server.log" >&2
exit 1
