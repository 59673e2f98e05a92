#!/usr/bin/env bash
# Fetches the AndroidX and Cordova AARs, unpacks their classes, links all resources with Debian's aapt
# and tells Robolectric where the app is.
set -e
cd "$(dirname "$0")"
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
aars=(androidx.{activity:activity:1.9.2,appcompat:appcompat{,-resources}:1.7.0,arch.core:core-runtime:2.2.0,biometric:biometric:1.1.0}
 androidx.{coordinatorlayout:coordinatorlayout:1.2.0,core:core:1.15.0,customview:customview:1.0.0,drawerlayout:drawerlayout:1.0.0}
 androidx.{fragment:fragment:1.8.4,loader:loader:1.0.0,savedstate:savedstate:1.2.1,vectordrawable:vectordrawable:1.1.0,webkit:webkit:1.12.1}
 androidx.lifecycle:lifecycle-{livedata-core,runtime,viewmodel,viewmodel-savedstate}:2.6.2 org.apache.cordova:framework:10.1.1)
jars=(androidx.{annotation:annotation-jvm:1.8.1,arch.core:core-common:2.2.0,collection:collection-jvm:1.4.2,lifecycle:lifecycle-common:2.6.2})
get() { mvn -q -B dependency:copy -Dartifact="$1" -DoutputDirectory="$T/aars/$2"; }
if [ ! -f "$T/aars/done" ]; then
  for a in "${aars[@]}"; do get "$a:aar" main; done
  for a in "${jars[@]}"; do get "$a" main; done
  for a in androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-idling-resource:3.7.0; do get "$a:aar" test; done
  touch "$T/aars/done"
fi
rm -rf "$T/aar" "$T/assets"
mkdir -p "$T/aar" "$T/assets" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for f in "$T"/aars/main/*.jar; do unzip -qo "$f" -d "$T/classes" -x 'META-INF/*'; done
res=() pkgs=()
for f in "$T"/aars/*/*.aar; do
  d=$T/aar/$(basename "$f" .aar) out=$T/classes
  [[ $f == */test/* ]] && out=$T/test-classes
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [[ $f == */test/* ]] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt v1 knows neither the short <id name=""/> nor android:lStar (newer than its framework-res)
sed -i 's/<id name=/<item type="id" name=/' "$T"/aar/*/res/values*/*.xml
sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' "$T"/aar/core-*/res/values/values.xml
cp "$CAP"/assets/* src/main/assets/* "$T/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$CAP/res" "${res[@]}" -A "$T/assets" -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=land.avis.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
