#!/usr/bin/env bash
# Run by Maven in libs/ after the AARs are copied to target/aars: puts every AAR's classes into
# target/classes, gathers Capacitor's Java sources and every package's R class into target/src, and
# builds the app's resource table (app, Capacitor and library resources, Capacitor's assets) that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
T=target
CAP=../node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/src
mkdir -p $T/aar $T/src $T/classes/com/android/tools
res=(-S ../src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 with API 29's framework knows neither android:lStar nor the short <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r $CAP/java/. $T/src/
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $CAP/assets \
  -J $T/src --extra-packages "$pkgs" -F $T/resources.ap_
# The committed R.java is the app's R class.
rm $T/src/com/norbelix/chat/R.java
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$(realpath $T/resources.ap_)
android_custom_package=com.norbelix.chat
PROPS
