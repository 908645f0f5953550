#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run in generate-sources with the build folder as $1:
# the AARs' classes go on the class path, aapt makes the R classes and the compiled resources that
# Robolectric reads, and gcc builds the engine stand-in libhealth.so.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

res=()
pkgs=()
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
	[ -f "$a" ] || continue
	# the test folder holds the main AARs too
	case "$a" in */test/*) [ -f "$T/aar/main/$(basename "$a")" ] && continue ;; esac
	d="$T/aar/x/$(basename "$a" .aar)"
	unzip -qo "$a" -d "$d"
	case "$a" in */test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
	done
	[ "$out" = "$T/classes" ] || continue
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	# androidx.core.R stays the one in src/main/java
	[ -n "$pkg" ] && [ "$pkg" != androidx.core ] && pkgs+=("$pkg")
	if [ -d "$d/res" ]; then
		# aapt (v1) reads neither aapt2's <id name=.../> nor android:lStar (API 31)
		find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
		res+=(-S "$d/res")
	fi
done

aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
	-I "$FW" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# com.solnezo.healthconnected.Manifest is the project's own
rm -f "$T/generated-sources/r/com/solnezo/healthconnected/Manifest.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.solnezo.healthconnected
PROPS

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O1 -I"$JH/include" -I"$JH/include/linux" "$B/stubs/health.c" -o "$T/native/libhealth.so"
