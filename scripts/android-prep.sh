#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with aapt (Maven handles neither).
#   main: unzip each main AAR's classes.jar and libs/*.jar into target/classes, link the app's
#         res/ with every AAR's res/ into target/app.ap_ and write R.java for the app and each library.
#   test: unzip the test-only AARs into target/test-classes; target/app-test.ap_ is app.ap_ with the
#         guest stand-ins' assets (stubs/guest/assets) added, for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${2:-target}
FW=/usr/share/android-framework-res/framework-res.apk
unpack() { # aar-file dest-dir
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  rm -rf "$tmp"
}
if [ "$1" = main ]; then
  mkdir -p $T/classes $T/generated-sources/r
  if [ ! -f $T/aars/.main-done ]; then
    for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
    rm -rf $T/aars/res; mkdir -p $T/aars/res
    for a in $T/aars/main/*.aar; do
      n=$(basename "$a" .aar); d=$T/aars/res/$n
      unzip -q -o "$a" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    done
    # Android 10's aapt reads neither <id name=".."/> nor androidx.core's android:lStar attr.
    find $T/aars/res -path '*/res/values*' -name '*.xml' -print0 |
      xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d'
    touch $T/aars/.main-done
  fi
  args=(); pkgs=()
  for d in $T/aars/res/*; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${args[@]}" --extra-packages "$extra" -I $FW -F $T/app.ap_
else
  mkdir -p $T/test-classes
  if [ ! -f $T/aars/.test-done ]; then
    for a in $T/aars/test/*.aar; do
      [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
    done
    touch $T/aars/.test-done
  fi
  # Robolectric reads assets from the resource APK: the tests' copy adds the guest stand-ins'
  # assets (stubs/guest/assets), so the app's own assets stay as they are.
  ap=$(realpath $T)/app-test.ap_
  cp $T/app.ap_ "$ap"
  (cd stubs/guest && aapt add "$ap" $(find assets -type f | sort) >/dev/null)
fi
