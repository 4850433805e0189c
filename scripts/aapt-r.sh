#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): Debian's aapt compiles src/main/res and the
# AARs' res folders into target/resources.ap_ (the resource package that Robolectric reads) and writes
# R.java for com.example and for each library package (their R classes are made by the app's build,
# not shipped in the AARs) into target/generated-sources/r.
# Two things in the AARs' res stop the old aapt; they are mended in the copies under target/aar-res:
# `<id name="x"/>` becomes `<item type="id" name="x"/>`, and `<attr name="android:lStar"/>` is dropped.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$root/target}
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r"
res_args=()
packages=()
for aar in "$t"/aar/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-res/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
done
# The manifest that the resource package (read by Robolectric) carries: the app's, plus the empty
# ComponentActivity that Compose's test rule starts.
mkdir -p "$t/test-classes/com/android/tools" "$t/test-manifest"
# While the application class itself is held out (heldout.txt), the tests run on a plain Application.
app_filter='s#^##'
[ -f "$t/src-main/com/example/WhoCallerApplication.kt" ] || app_filter='s#android:name="\.WhoCallerApplication"##'
sed -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
    -e "$app_filter" "$root/src/main/AndroidManifest.xml" > "$t/test-manifest/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.example' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$t/test-manifest/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"
# Robolectric's binary resources mode finds the manifest, resources and assets through this file.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/test-manifest/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.example
PROPS
