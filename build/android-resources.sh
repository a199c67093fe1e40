#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths,
# and makes R (app + every library package) and the resource APK with Debian's aapt.
# Usage: android-resources.sh <target dir>
set -euo pipefail
target=$(realpath "$1")
base=$(dirname "$target")
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/aar
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar, classes dir
  local aar=$1 dest=$out/$(basename "$1" .aar)
  if [ ! -d "$dest" ]; then
    mkdir -p "$dest" && unzip -qo "$aar" -d "$dest"
    if [ -d "$dest/res" ]; then
      # aapt 1 and the API 29 framework: <id/> items and android:lStar are unknown to them
      find "$dest/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar="[^"]*"##g'
    fi
  fi
  for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

res=(-S "$base/src/main/res")
packages=()
for dir in "$out"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.apk"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.pribenex
PROPS
