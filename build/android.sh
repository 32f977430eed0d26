#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar, puts their classes on the
# class paths and runs aapt to make R and the resource package Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # Main AARs go with the app's classes, test-only ones (androidx.test) with the tests
    out="$T/test-classes"
    if [ -f "$T/aar/main/$name.aar" ]; then
        out="$T/classes"
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out" && unzip -qo "$OLDPWD/$dir/classes.jar" -x 'META-INF/*')
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev230101.app214419
PROPS
