#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aars and
# target/test-aars, puts their classes on the class paths, makes R and the linked resources with
# Debian's aapt2 and writes the resource config that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/res-c $T/generated-sources/r
mkdir -p $T/aar-x $T/res-c $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

LINK_RES=""
PACKAGES=""
# $1: folder of AARs, $2: folder their classes go to
unpack() {
  for aar in "$1"/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    name=$(basename "$aar" .aar)
    d=$T/aar-x/$name
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -d "$d/res" ]; then
      aapt2 compile --dir "$d/res" -o "$T/res-c/$name.zip"
      LINK_RES="$LINK_RES -R $T/res-c/$name.zip"
    fi
    if [ -s "$d/R.txt" ]; then
      PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
  rm -rf "$1"
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

aapt2 compile --dir src/main/res -o $T/res-c/app.zip
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
  $LINK_RES -R $T/res-c/app.zip --auto-add-overlay \
  --java $T/generated-sources/r --extra-packages "${PACKAGES#:}"

cat > $T/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.talbevio.compass3d
CONF
