#!/usr/bin/env bash
# Run by the build (antrun) from the project folder: unpacks each AAR, makes R for the app and every AAR package with
# Debian's aapt, packs resources and assets into the resource apk that Robolectric loads, and merges the AARs' classes
# into the build as an APK build does.
set -e
cd target/aar; res=''; packages=media.ezstreams.tv
for a in *.aar test/*.aar; do d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d; done
for d in */; do [ -f $d/AndroidManifest.xml ] || continue; [ -d $d/res ] && res="$res -S $PWD/$d/res"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d ../classes; done; done
for d in test/*/; do unzip -qo $d/classes.jar -d ../test-classes; done
# aapt 1 rejects the <id name="x"/> shorthand, and API 29's framework-res has no android:lStar (new in API 31).
sed -i -E -e 's#<attr name="android:lStar"/>##' -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' */res/values/values.xml
mkdir -p ../generated-sources/r; cd ../..
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $([ -d src/main/res ] && echo -S src/main/res) $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages -J target/generated-sources/r -F target/resources.apk
