#!/usr/bin/env bash
# Run by the build in target/: puts the AARs' classes on the class paths, and compiles the resources
# with aapt into R (package com.daldeto.theme, and each library's own) and the apk that Robolectric reads.
set -e
shopt -s nullglob
for a in aar*/*.aar; do unzip -qo "$a" -d "${a%.aar}"; done
for j in aar/*/classes.jar aar/*/libs/*.jar; do unzip -qo "$j" -d classes -x 'META-INF/*'; done
for j in aar-test/*/classes.jar; do unzip -qo "$j" -d test-classes -x 'META-INF/*'; done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $(printf -- '-S %s ' aar/*/res) \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --custom-package com.daldeto.theme -F resources.ap_ \
  --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath ../src/main/AndroidManifest.xml)" \
  "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
