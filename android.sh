#!/bin/bash
# Called by Maven before compiling: installs Capacitor from npm when missing, unpacks the AARs that
# Maven copied to target/aar (their classes into target/classes), and links the app's, Capacitor's
# and the AARs' resources with Debian's aapt for Robolectric (target/app, target/gen for R).
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm install
rm -rf target/gen target/app && mkdir -p target/gen target/app/assets target/classes
res="-S src/main/res -S $cap/res" pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  [ -d $d ] || unzip -q $aar -d $d
  unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs=$pkgs:$(grep -o ' package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
# Debian's aapt takes an id only as an item.
grep -rl '<id ' target/aar/*/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
cp -r src/main/assets/. $cap/assets/. target/app/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -J target/gen \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app/resources.apk -A target/app/assets \
  --custom-package com.getcapacitor.android --extra-packages $pkgs
