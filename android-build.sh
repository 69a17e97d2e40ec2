#!/usr/bin/env bash
# The Android packaging steps of the build, run by Maven from a module's folder:
#   res [ASSET...]  unpacks the copied AARs' classes, then packages the app's resources with theirs
#                   as overlays in one aapt call: R.java for every package, target/resources.ap_
#                   with the assets (src/main/assets and each ASSET), and Robolectric's
#                   test_config.properties pointing at both.
#   apk NAME        dexes target/classes and the runtime jars with d8 into that package, aligns it
#                   and signs it as target/NAME.apk with the key that the build makes once.
set -euo pipefail
T=target
ROOT=$(cd "$(dirname "$0")" && pwd)
case "$1" in
res)
  shift
  rm -rf $T/aar-res $T/generated-sources/r $T/assets
  mkdir -p $T/aar-res $T/generated-sources/r $T/assets $T/classes $T/test-classes/com/android/tools
  overlays=() packages=()
  for aar in $T/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar) dir=$T/aar-res/$name
    unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" || true
    # Robolectric's own AAR belongs to the tests alone.
    case $name in monitor-*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    [ -d "$dir/res" ] || continue
    # Debian's aapt (API 29) reads neither <id name=> nor the newer android:lStar attribute.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    overlays+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
  if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/assets/; fi
  for asset in $*; do cp -r "$asset" $T/assets/; done
  if [ -d src/main/res ]; then overlays=(-S src/main/res "${overlays[@]}"); fi
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${overlays[@]}" \
    ${extra:+--extra-packages $extra} -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
  # An R.java kept with the sources stands for the app's own package.
  if [ -d src/main/java ]; then
    (cd src/main/java && find . -name R.java) | while read -r r; do rm -f "$T/generated-sources/r/$r"; done
  fi
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
  ;;
apk)
  apk=$T/$2.apk
  cp $T/resources.ap_ $T/unsigned.apk
  if [ -f $T/runtime-classpath.txt ]; then
    rm -rf $T/dex && mkdir -p $T/dex
    jar cf $T/dex/classes.jar -C $T/classes .
    java -cp $T/tools/r8.jar com.android.tools.r8.D8 --release --min-api 30 --output $T/dex \
      $T/dex/classes.jar $(tr ':' ' ' < $T/runtime-classpath.txt)
    (cd $T/dex && aapt add ../unsigned.apk classes.dex >/dev/null)
  fi
  keystore=$ROOT/target/gramochi.keystore
  if [ ! -f "$keystore" ]; then
    mkdir -p "$ROOT/target"
    keytool -genkeypair -keystore "$keystore" -storepass gramochi -alias gramochi -keyalg RSA \
      -keysize 2048 -validity 10000 -dname CN=Gramochi
  fi
  zipalign -f -p 4 $T/unsigned.apk $T/aligned.apk
  apksigner sign --ks "$keystore" --ks-pass pass:gramochi --out "$apk" $T/aligned.apk
  ;;
esac
