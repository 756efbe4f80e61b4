#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory: unpacks the AARs onto the class path,
# makes R and resources.ap_ with Debian's aapt, tells Robolectric where the APK is, builds the native
# stand-in library and the stand-in servers' certificate.
set -euo pipefail
T="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar" "$T/assets" "$T/native"

RES_ARGS=()
PKGS=()
unpack() { # aar, classes dir
	local aar="$1" out="$T/aar/$(basename "$1" .aar)"
	if [ ! -d "$out" ]; then
		mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
		[ -f "$out/classes.jar" ] && { unzip -q -o "$out/classes.jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
		for j in "$out"/libs/*.jar; do [ -f "$j" ] && { unzip -q -o "$j" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }; done
	fi
	if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
		RES_ARGS+=(-S "$out/res")
		PKGS+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
for j in "$T"/jars/*.jar; do unzip -q -o "$j" 'assets/*' -d "$T" 2>/dev/null || true; done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES_ARGS[@]}" -A "$T/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$T/generated-sources/r" -F "$T/resources.ap_" ${EXTRA:+--extra-packages "$EXTRA"}
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

# the native stand-in for ucamclient_jni (stubs/native)
if [ -d "$ROOT/stubs/native" ]; then
	JH="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
	gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libucamclient_jni.so" "$ROOT"/stubs/native/*.c
fi

# the certificate of the stand-in servers' https names, made here and trusted through javax.net.ssl.trustStore
if [ ! -f "$T/stubs.jks" ]; then
	NAMES=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}' "$ROOT/stubs/hosts")
	keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubs" \
		-ext "san=${NAMES}ip:127.0.0.1" -keystore "$T/stubs.jks" -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
	# a key entry is no trust anchor: the same certificate again as a trusted entry
	keytool -exportcert -alias stubs -keystore "$T/stubs.jks" -storepass changeit -rfc -file "$T/stubs.pem" >/dev/null 2>&1
	keytool -importcert -alias trusted -file "$T/stubs.pem" -keystore "$T/stubs.jks" -storepass changeit -noprompt >/dev/null 2>&1
fi
