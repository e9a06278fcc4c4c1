#!/usr/bin/env bash
# Makes the TLS identity of the test stand-in server (StubServer): a self-signed key pair whose
# certificate names every host of the hosts file (plus 127.0.0.1), in a PKCS12 key store for the
# server, and a PKCS12 trust store holding only that certificate for the test JVM.
# Usage: make-cert.sh <hosts file> <out dir>   (run by app/pom.xml at generate-test-resources)
set -euo pipefail
hosts=$1; out=$2; pass=stubserver
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
command -v "$keytool" >/dev/null || keytool=keytool
# up to date: nothing to do
if [ -f "$out/server.p12" ] && [ -f "$out/truststore.p12" ] && [ "$out/server.p12" -nt "$hosts" ] && [ "$out/server.p12" -nt "$0" ]; then exit 0; fi
mkdir -p "$out"; rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
san=$(grep -v '^\s*#' "$hosts" | awk '$1=="127.0.0.1"{for(i=2;i<=NF;i++) printf "dns:%s,", $i}')ip:127.0.0.1
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-server" \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass $pass -keypass $pass >/dev/null 2>&1
"$keytool" -exportcert -rfc -alias stub -keystore "$out/server.p12" -storepass $pass -file "$out/server.crt" >/dev/null 2>&1
"$keytool" -importcert -noprompt -alias stub -file "$out/server.crt" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass $pass >/dev/null 2>&1
echo "stub-server certificate made in $out"
