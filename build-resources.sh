#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aar on the
# classpaths, links the app's, Capacitor's and the AARs' resources and assets into target/resources.ap_
# with aapt, generates their R classes and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar/unpacked target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=
for scope in main test; do
  classes=target/classes; [ $scope = test ] && classes=target/test-classes
  for aar in target/aar/$scope/*.aar; do
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      # aapt v1 takes ids only in their long form
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A "$cap/assets" \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
  -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=eu.ixridor.aurora
EOF
