#!/bin/bash
# Unpacks the support libraries' AARs and links the app's resources and assets with them through aapt.
set -e
t=${1:-target}; rm -rf $t/aar-x; mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-x
S=""; P=""
for f in $t/aar/*.aar; do
  n=$(basename $f .aar); a=$t/aar-x/$n; mkdir -p $a; unzip -q -o $f -d $a
  if [ -f $a/classes.jar ]; then case $n in androidx.test*) d=$t/test-classes;; *) d=$t/classes;; esac; unzip -q -o $a/classes.jar -x 'META-INF/*' -d $d; fi
  if [ -d $a/res ] && [ -n "$(ls -A $a/res)" ]; then S="$S -S $a/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(realpath $t)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
