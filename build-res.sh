#!/bin/bash
# Unpacks the AARs listed by maven-dependency-plugin and runs aapt (R.java, target/resources.ap_); arg: android-all jar.
set -e
T=target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/classes $T/aar $T/ext $T/generated-sources/aapt
mkdir -p $T/classes $T/aar $T/test-classes/com/android/tools $T/ext/res/values $T/generated-sources/aapt
res=() pkgs=
for a in $(tr : ' ' < $T/aars.txt); do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -s $d/R.txt ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] && res+=(-S $d/res)
done
grep -rl '<id name=' $T/aar | xargs -r sed -i 's/<id name=/<item type="id" name=/'
for a in $(tr : ' ' < $T/test-aars.txt); do unzip -qo $a classes.jar -d $T/aar; unzip -qo $T/aar/classes.jar -d $T/test-classes; done
echo '<manifest package="android"/>' > $T/ext/AndroidManifest.xml
aapt dump resources $FW | sed -n 's/.* android:attr\/\([^:]*\):.*/\1/p' > $T/ext/fw.txt
javap -constants -cp "$1" 'android.R$attr' | awk 'NR==FNR{fw[$1];next} /final int .* = /{sub(";","",$7); if(!($5 in fw))
  printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n",$5,$5,$7}
  BEGIN{print "<resources>"} END{print "</resources>"}' $T/ext/fw.txt - > $T/ext/res/values/attrs.xml
aapt package -f -x -M $T/ext/AndroidManifest.xml -S $T/ext/res -F $T/ext.apk
A=src/main/assets; [ -d $A ] && assets=(-A $A)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I $T/ext.apk -I $FW -J $T/generated-sources/aapt --custom-package com.calravel --extra-packages ${pkgs#:} -F $T/resources.ap_ 2> $T/aapt.log || { cat $T/aapt.log; exit 1; }
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$A
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calravel
P
