#!/usr/bin/env bash
# Run by Maven: unpacks the AARs copied to target/aar onto the class path, makes R and the
# resource table with aapt, and tells Robolectric where they are.
set -e
c=target/classes g=target/gen res=() pkgs=()
mkdir -p $c/com/android/tools $g
for a in target/aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $c
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $g -F $PWD/target/app.ap_ \
  --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d $c $(find $g -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $PWD/target/app.ap_ \
  $PWD/src/main/AndroidManifest.xml > $c/com/android/tools/test_config.properties
