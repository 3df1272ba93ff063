#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar/<scope>/, puts their classes on the class path
# (test-scoped ones under target/test-classes) and runs Debian's aapt over the app's resources and
# theirs, to make R (target/generated-sources/r) and the compiled resources (target/resources.ap_)
# that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res_args=()
packages=()
for aar in "$out"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    classes="$out/classes"
    [ "$scope" = test ] && classes="$out/test-classes"
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -f "$dir/classes.jar" ] && grep -qa "${package//.//}/R\\$" <(unzip -p "$dir/classes.jar"); then
        packages+=("$package")
    fi
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
