#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied, compiles the app's and the
# AARs' resources with Debian's aapt into R classes and a resource apk for Robolectric, and builds
# the native scanner library with g++ against Debian's OpenCV.
set -euo pipefail
target="$1"
project="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"

res_args=(-S "$project/src/main/res")
packages=ch.melvelia.document_scanner
for aar in "$target"/aars/all/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/$name"
    unzip -qo "$aar" -d "$dir"
    # Classes of the app's AARs go with the app, those only the tests use with the tests
    classes="$target/test-classes"
    if [ -f "$target/aars/main/$name.aar" ]; then
        classes="$target/classes"
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # Debian's aapt doesn't know <id name="..."/>
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            res_args+=(-S "$dir/res")
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
    done
done

aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ch.rtm.mobile
PROPS

if [ -d "$project/src/main/cpp" ]; then
    java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
    g++ -std=c++17 -O2 -shared -fPIC -o "$target/native/libMelveliaDocumentScanner.so" \
        "$project"/src/main/cpp/*.cpp \
        -I"$java_home/include" -I"$java_home/include/linux" \
        -I/usr/include/opencv4 -lopencv_imgproc -lopencv_core
fi
