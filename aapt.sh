#!/bin/bash
# Builds R.java for the app and for every library package, and the resource APK (target/resources.ap_)
# that Robolectric reads, with Debian's aapt. Run by Maven in generate-sources, after the AARs are unpacked.
set -e
cd "$(dirname "$0")"
out=${1:-target} aar=${1:-target}/aar gen=${1:-target}/generated-sources/r
mkdir -p "$gen" src/main/assets
for f in "$aar"/*.aar; do
  d="${f%-*.aar}"
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
# core 1.9.0 declares android:lStar (API 31), which the API 29 framework that aapt reads lacks.
sed -i '/android:lStar/d' "$aar/core/res/values/values.xml"
res=() packages=()
for d in "$aar"/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_"
# The AARs' classes: unzipped once into the output directory, which is on both class paths.
if [ ! -f "$out/classes"/.aar-classes ]; then
  mkdir -p "$out/classes"
  for j in "$aar"/*/classes.jar; do unzip -qo "$j" -d "$out/classes"; done
  touch "$out/classes"/.aar-classes
fi
