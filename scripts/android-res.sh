#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, runs Debian's aapt over
# the app's res, the pull-to-refresh apklib's res and the AARs' res, and writes Robolectric's test_config.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-test" "$target/aar-res" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"

# the pull-to-refresh apklib: its src is compiled (the project's own OverscrollHelper takes its copy's place)
unzip -qo "$target/pulltorefresh.apklib" 'src/*' 'res/*' -d "$target/apklib" -x '*/OverscrollHelper.java'

res_args=(-S "$base/src/main/res" -S "$target/apklib/res")
packages="com.solvelio:com.calroria:com.elvoro.calendarview:com.handmark.pulltorefresh.library"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$target/aar-res/$name" 2>/dev/null || true
  [ -f "$target/aar-res/$name/classes.jar" ] && unzip -qo "$target/aar-res/$name/classes.jar" -d "$target/classes"
  if unzip -l "$aar" 'res/*' | grep -q 'res/.*/'; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)
    res_args+=(-S "$target/aar-res/$name/res")
    packages="$packages:$pkg"
  fi
done
for aar in "$target"/aar-test-libs/*.aar; do
  [ -f "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$target/aar-test/lib.jar"
  unzip -qo "$target/aar-test/lib.jar" -d "$target/aar-test"
  rm "$target/aar-test/lib.jar"
done

assets="$base/src/main/assets"
asset_args=()
[ -d "$assets" ] && asset_args=(-A "$assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${res_args[@]}" "${asset_args[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.briveno.wukongzhujiao
EOF
