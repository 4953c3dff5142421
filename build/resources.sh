#!/usr/bin/env bash
# Stands in for AGP's resource steps (run by the pom in generate-sources, from the project root, arg: target dir).
# - unpacks each AAR's classes.jar and libs/*.jar into target/classes (main AARs) or target/test-classes (test-only);
# - makes R.java for the app and every AAR package, and the resource package Robolectric loads, with Debian's aapt
#   (version 1) against the API 29 framework-res.apk;
# - writes the test manifest (the app's, plus androidx.activity.ComponentActivity as ui-test-manifest declares it)
#   and com/android/tools/test_config.properties, which Robolectric reads to find them.
set -euo pipefail
target=$(realpath "$1")
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
gen=$target/generated-sources/r
ap=$target/resources.ap_
manifest=$target/manifest/AndroidManifest.xml

command -v aapt >/dev/null && [ -f "$framework" ] ||
    { echo "resources.sh: needs aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

# Up to date when the AAR classes are in place and nothing it reads is newer than the resource package.
if [ -f "$ap" ] && [ -d "$target/classes/androidx" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build/resources.sh "$target/aar/all" -newer "$ap" -print -quit)" ]; then
    exit 0
fi

rm -rf "$work" "$gen" "$ap"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$(dirname "$manifest")"
res_dirs=() packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q "$aar" -d "$dir"
    classes=$target/test-classes
    [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] || continue
    # aapt 1 and the API 29 framework: no -v30+ folders, no android:lStar, <id> written as <item type="id">.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
done

# The test manifest: ComponentActivity is what createAndroidComposeRule<ComponentActivity>() launches.
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"\n            android:theme="@android:style/Theme.Material.Light.NoActionBar" />\n    </application>|' \
    src/main/AndroidManifest.xml > "$manifest"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res_dirs[@]}" -I "$framework" \
    -J "$gen" --extra-packages "$extra" -F "$ap"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$ap
android_custom_package=cloud.telsara.extractor
EOF
