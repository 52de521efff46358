#!/bin/bash
# Build step: unpacks the AARs in target/aar (classes into target/classes) and has aapt make R and the resource apk.
set -e; cd target; rm -rf x gen; mkdir -p x gen classes; S=(); P=()
for a in aar/*.aar; do
  d=x/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  [ -d $d/res ] || continue
  rm -rf $d/res/*-v3[1-9]*; S+=(-S $d/res)
  find $d/res -name '*.xml' | xargs -r sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d'
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages $(IFS=:; echo "${P[*]}") -F app.apk
javac -nowarn -d classes $(find gen -name R.java)
