#!/usr/bin/env bash
# Test-only TLS material for a fake HTTPS server "www.shop.example" on 127.0.0.1.
# usage: test-tls.sh <builddir>   -> <builddir>/tls/{server.p12,truststore.p12,hosts}
set -euo pipefail
d=$1/tls
[ -f "$d/truststore.p12" ] && exit 0
mkdir -p "$d"
kt=keytool; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && kt=$JAVA_HOME/bin/keytool
"$kt" -genkeypair -alias shop -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=www.shop.example" -ext "SAN=dns:www.shop.example,dns:m.shop.example,dns:ocr.shop.example,dns:localhost,ip:127.0.0.1" \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$kt" -exportcert -alias shop -keystore "$d/server.p12" -storepass changeit -rfc -file "$d/shop.crt"
"$kt" -importcert -noprompt -alias shop -file "$d/shop.crt" \
  -keystore "$d/truststore.p12" -storetype PKCS12 -storepass changeit
printf '127.0.0.1 localhost www.shop.example m.shop.example ocr.shop.example\n' > "$d/hosts"
