#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources) after the dependency plugin copied the AARs into
# target/aar. Unpacks each AAR, puts its classes on the class path (target/classes, or
# target/test-classes for the test-only androidx.test ones), builds the app's resources together
# with the AARs' resources with Debian's aapt into R sources and a resource package, and writes
# the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
# R packages that the code imports besides the manifest's own one.
code_packages="ru.pelraro.filemanager ru.filemanager ru.gallery ru.officescan ru.pelraro.uikit"

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_dirs=()
packages=($code_packages)
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    case "$name" in
        androidx.test*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || [ $? -eq 11 ]; }  # 11: an empty jar
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    fi
done

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    --extra-packages "$(echo "${packages[@]}" | tr ' ' ':')" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/artisto.ap_"

top=$(pwd)
{
    echo "android_resource_apk=$top/$target/artisto.ap_"
    echo "android_merged_manifest=$top/src/main/AndroidManifest.xml"
    echo "android_custom_package=com.smaper.artisto"
    if [ -d src/main/assets ]; then echo "android_merged_assets=$top/src/main/assets"; fi
} > "$target/test-classes/com/android/tools/test_config.properties"
