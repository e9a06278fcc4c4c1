#!/usr/bin/env bash
# Links the app's resources with those of every AAR, using Debian's aapt (v1) against the
# API 29 framework-res.apk; writes R.java for the app, sentinel and every library package,
# the resource apk, and com/android/tools/test_config.properties for Robolectric.
#   $1 = the app's src/main   $2 = module build directory   $3 = unpacked AARs (android-deps/target/aars)
set -euo pipefail
base=$(cd "$1" && pwd); target="$2"; aars=$(cd "$3" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
dirs=(-S "$base/res")          # first -S wins on overlap: the app's own resources
pkgs=(com.quavitec.intelligent.privacy.sentinel)
for d in "$aars"/*/; do
  d=${d%/}
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p')
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then dirs+=(-S "$d/res"); fi
  # an R class for every library that has resources or R symbols (R.txt not empty)
  if { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; } || [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/assets" ] && assets=(-A "$base/assets")
aapt package -f -m --auto-add-overlay --custom-package com.quavitec.privacy \
  -M "$base/AndroidManifest.xml" "${dirs[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
conf="$target/generated-test-resources/aapt/com/android/tools"
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/assets
android_custom_package=com.quavitec.privacy
PROPS
echo "build-res: R for $(echo "$extra" | tr ':' '\n' | wc -l) extra packages, apk $(stat -c %s "$target/resources.ap_") bytes"
