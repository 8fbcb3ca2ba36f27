#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX aars that Maven copied to
# target/aars (classes into target/classes, res/ kept for aapt) and runs Debian's aapt over the
# app's resources and theirs. Output: R sources in target/generated-sources/r and the binary
# resource table target/resources.ap_, with the app's assets, that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t="${1:-target}"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
