#!/usr/bin/env bash
# bash run.sh test            installs what is missing, builds and runs the tests
# bash run.sh start [STEPS]   starts MapActivity under Robolectric and goes through STEPS (README)
# Both run the Foursquare API replacement (stubs/api_server.py) on 127.0.0.1:443 meanwhile.
set -euo pipefail
cd "$(dirname "$0")"
missing=""
command -v aapt >/dev/null || missing="aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
if [ -n "$missing" ]; then
    apt-get update -qq && apt-get install -y -qq $missing >/dev/null
fi
api=target/api
mkdir -p $api
if [ ! -f $api/truststore.jks ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=ixtaren.com \
        -addext "subjectAltName=DNS:ixtaren.com,DNS:api.ixtaren.com" \
        -keyout $api/key.pem -out $api/cert.pem 2>/dev/null
    keytool -importcert -noprompt -alias ixtaren -file $api/cert.pem \
        -keystore $api/truststore.jks -storepass changeit >/dev/null
fi
echo "127.0.0.1 localhost api.ixtaren.com ixtaren.com" > $api/hosts
python3 stubs/api_server.py stubs/api_data.json $api/cert.pem $api/key.pem &
server=$!
trap 'kill $server' EXIT
case "${1:-test}" in
    test) mvn -B -ntp test ;;
    start) mvn -q -B test -Dtest=AppStart -Dsteps="${2:-}" ;;
esac
