#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml):
#  1. links the sources that compile into target/src (files listed in build/excluded-sources.txt stay out);
#  2. unpacks the library AARs (target/aars) and puts their classes into target/classes;
#  3. runs Debian's aapt over res/ and every AAR's res/: one resources apk and R.java for the app and each library;
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/android" "$t/aar"

# 1. sources
rm -rf "$t/src"
mkdir -p "$t/src"
excluded=$(grep -v '^\s*#' "$root/build/excluded-sources.txt" | sed '/^\s*$/d' || true)
for base in "$root/src/main/java" "$root/stubs/lib"; do
  [ -d "$base" ] || continue
  (cd "$base" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||') | while read -r f; do
    rel="${base#$root/}/$f"
    if grep -qxF "$rel" <<<"$excluded"; then continue; fi
    mkdir -p "$t/src/$(dirname "$f")"
    ln -s "$base/$f" "$t/src/$f"
  done
done

# 2. AARs
packages=()
resdirs=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d="$t/aar/$name"
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qq -o "$j" -d "$t/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    # aapt (v1) does not know the aapt2 shorthand <id name=".."/> nor the API 31 attribute android:lStar.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
    fi
    touch "$d/.done"
  fi
  # Classes built for Java 21 (litertlm; D8 reads them on a device) are marked as Java 17, the JVM the tests run on.
  if [ ! -f "$d/.jvm17" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -e "$j" ] && python3 "$root/build/jvm17.py" "$t/classes" "$j"; done
    touch "$d/.jvm17"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); resdirs+=(-S "$d/res"); fi
  fi
done

# 3. resources
assets=""; [ -d "$root/src/main/assets" ] && assets="$root/src/main/assets"
extra=$(IFS=:; echo "${packages[*]:-}")
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
# aapt's framework (API 29) lacks foregroundServiceType="microphone" (API 30); Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="microphone"//' "$root/src/main/AndroidManifest.xml" > "$t/android/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$t/android/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${resdirs[@]}" \
  ${assets:+-A "$assets"} \
  -J "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$t/android/resources.ap_"

# 4. Robolectric
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.elvetec.easytype
CFG
