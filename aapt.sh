#!/usr/bin/env bash
# Resource step, run by Maven before compiling: unpacks each aar's classes into target/classes, then
# runs Debian's aapt over src/main/res and the aars' res/, writing R.java for the app and for every
# aar's package, and target/resources.ap_, the resource apk that Robolectric loads. The aars that
# only the tests use (Robolectric's) have their classes unpacked into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
for aar in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > $t/test.jar
  unzip -qo $t/test.jar -d $t/test-classes
done
