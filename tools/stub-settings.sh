#!/bin/bash
# Build step run by Maven (generate-test-resources): the settings that point the app's JVM at the publisher's
# server stand-in (stubs/server) on this machine, made fresh from the Maven property stub.ip:
#   target/stub-hosts           hosts file (-Djdk.net.hosts.file): both server names and localhost -> stub.ip
#   target/stub-keystore.p12    the stand-in's self-signed certificate (SAN: both names) and key
#   target/stub-truststore.p12  that certificate alone, trusted by the app's JVM (-Djavax.net.ssl.trustStore)
# Usage: bash tools/stub-settings.sh [ip]   (default 127.0.0.1)
set -euo pipefail
cd "$(dirname "$0")/.."
IP=${1:-127.0.0.1}
T=target
PASS=changeit
mkdir -p "$T"
echo "$IP services.revistas.example www.services.example localhost" > "$T/stub-hosts"
if [ ! -f "$T/stub-keystore.p12" ] || [ ! -f "$T/stub-truststore.p12" ]; then
  rm -f "$T/stub-keystore.p12" "$T/stub-truststore.p12" "$T/stub-cert.pem"
  keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=services.revistas.example" -ext "SAN=dns:services.revistas.example,dns:www.services.example" \
    -storetype PKCS12 -keystore "$T/stub-keystore.p12" -storepass "$PASS" -keypass "$PASS" 2>/dev/null
  keytool -exportcert -rfc -alias servidor -keystore "$T/stub-keystore.p12" -storepass "$PASS" \
    -file "$T/stub-cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias servidor -file "$T/stub-cert.pem" \
    -storetype PKCS12 -keystore "$T/stub-truststore.p12" -storepass "$PASS" 2>/dev/null
fi
