#!/usr/bin/env bash
# Starts the update site stand-in (UpdateSite.java) on 127.0.0.1:443, serving stubs/site or the
# folder given as the first argument. It makes, in $SITE_DIR (default /tmp/update-site), a key
# store for downloads.example, a trust store that holds its certificate, and a hosts file that
# maps downloads.example to 127.0.0.1. The program reaches it with
#   -Djdk.net.hosts.file=$SITE_DIR/hosts -Djavax.net.ssl.trustStore=$SITE_DIR/truststore.jks
# Runs until stopped.
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "${1:-$here/site}" && pwd)
dir=${SITE_DIR:-/tmp/update-site}
mkdir -p "$dir"
if [ ! -f "$dir/truststore.jks" ]; then
  rm -f "$dir/keystore.p12"
  keytool -genkeypair -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit \
    -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=downloads.example \
    -ext SAN=dns:downloads.example >/dev/null 2>&1
  keytool -exportcert -keystore "$dir/keystore.p12" -storepass changeit -alias site -file "$dir/site.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit \
    -alias site -file "$dir/site.crt" >/dev/null 2>&1
fi
printf '127.0.0.1 downloads.example\n127.0.0.1 localhost\n' > "$dir/hosts"
classes=$(mktemp -d)
javac -d "$classes" "$here/UpdateSite.java"
trap 'kill $site_pid 2>/dev/null; rm -rf "$classes"' EXIT
trap 'exit 0' TERM INT
java -cp "$classes" UpdateSite "$root" "$dir/keystore.p12" changeit &
site_pid=$!
wait $site_pid
