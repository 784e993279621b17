#!/usr/bin/env bash
# Generates R (for the app's package and each library's package), the resource apk and
# Robolectric's test_config.properties from src/main/res and the unpacked AARs' res folders.
# Usage: build/aapt.sh <root> <out>
set -euo pipefail
root=$1; out=$2
aars=$root/android-libs/target/aars
mkdir -p "$out/r" "$out/test-config/com/android/tools"
res=(-S "$root/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages "$extra" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/r" -F "$out/resources.apk"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_merged_assets=$root/src/main/assets
android_custom_package=tj.agroinform.distanceconsultation
PROPS
