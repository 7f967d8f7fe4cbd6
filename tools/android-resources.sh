#!/usr/bin/env bash
# Build step run by exec-maven-plugin at generate-sources: Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied (their classes into target/classes, the test
# ones into target/test-classes), then Debian's aapt makes R and the resource APK Robolectric loads.
set -euo pipefail
target=$1
aars=$target/aars

unpack() {
    local from=$1 classes=$2
    mkdir -p "$classes"
    for aar in "$from"/*.aar; do
        [ -e "$aar" ] || continue
        local dir=$aars/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
    done
}

unpack "$target/aar-files/compile" "$target/classes"
unpack "$target/aar-files/test" "$target/test-classes"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$aars/appcompat-v7/res" -S "$aars/preferencefragment/res" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.v4.preferencefragment \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
