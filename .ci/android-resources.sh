#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR it resolved, puts its classes into target/classes (test-only AARs into target/test-classes),
# links src/main/res with every AAR's res through Debian's aapt into R classes (also as
# com.galrelix.kikpay.R) and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD/target
mkdir -p "$base/aar" "$base/classes" "$base/test-classes/com/android/tools" "$base/generated-sources/r"
runtime=":$(cat "$base/aars-runtime.txt"):"
res=(); pkgs=com.galrelix.kikpay
for aar in $(tr ':' ' ' < "$base/aars-all.txt"); do
  dir=$base/aar/$(basename "$aar" .aar)
  dest=$base/test-classes
  case "$runtime" in *":$aar:"*) dest=$base/classes ;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && jar xf "$j")
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$pkgs" -J "$base/generated-sources/r" -F "$base/resources.ap_"
cat > "$base/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$base/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.galrelix
EOF
