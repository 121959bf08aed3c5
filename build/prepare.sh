#!/bin/bash
# Build step run by Maven (antrun, generate-sources): puts the classes of the AARs that Maven copied on the class
# path, makes R.java and the resource APK with Debian's aapt, builds the native stand-in `sanitizer` (stubs/) and
# the stand-in server's self-signed TLS certificate for localhost.
set -e
BASE=$1; T=$2; JH=$3
cd "$T"
mkdir -p aar classes generated-sources/r native tls
for a in aar-files/*.aar; do
  n=$(basename "$a" .aar)
  if [ ! -d "aar/$n" ]; then
    unzip -qo "$a" -d "aar/$n" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    [ -f "aar/$n/classes.jar" ] && unzip -qo "aar/$n/classes.jar" -x 'META-INF/*' -d classes
    # aapt v1 reads no <id name=".."/> shorthand
    find "aar/$n" -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
  fi
done
pkgs=$(for m in aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd:)
res=()
[ -d "$BASE/src/main/assets" ] && res+=(-A "$BASE/src/main/assets")
for d in aar/*/res; do [ -n "$(ls -A "$d")" ] && res+=(-S "$d"); done
aapt package -f -m -J generated-sources/r -F app-resources.ap_ -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay --extra-packages "$pkgs"
if [ -f "$BASE/stubs/sanitizer.c" ]; then
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o native/libsanitizer.so "$BASE/stubs/sanitizer.c"
fi
if [ ! -f tls/truststore.p12 ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -storepass changeit -keypass changeit -keystore tls/server.p12
  keytool -exportcert -alias server -storetype PKCS12 -storepass changeit -rfc -keystore tls/server.p12 -file tls/server.crt
  keytool -importcert -noprompt -alias server -storetype PKCS12 -storepass changeit -keystore tls/truststore.p12 -file tls/server.crt
fi
