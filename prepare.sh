#!/bin/bash
# Unpacks the support libraries' AARs and links the app's resources and assets with them through aapt.
set -e
target=${1:-target}; rm -rf $target/aar-x; mkdir -p $target/classes $target/test-classes/com/android/tools $target/generated-sources/r $target/aar-x
res_dirs=""; packages=""
for aar in $target/aar/*.aar; do
  name=$(basename $aar .aar); dir=$target/aar-x/$name; mkdir -p $dir; unzip -q -o $aar -d $dir
  if [ -f $dir/classes.jar ]; then case $name in androidx.test*) dest=$target/test-classes;; *) dest=$target/classes;; esac; unzip -q -o $dir/classes.jar -x 'META-INF/*' -d $dest; fi
  if [ -d $dir/res ] && [ -n "$(ls -A $dir/res)" ]; then res_dirs="$res_dirs -S $dir/res"; packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m -J $target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res_dirs --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -F $target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(realpath $target)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $target/test-classes/com/android/tools/test_config.properties
