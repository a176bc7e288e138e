#!/usr/bin/env bash
# Bound to generate-sources by exec-maven-plugin (see pom.xml). Needs unzip and Debian's
# aapt + android-framework-res. Env: BASEDIR TARGET [AAPT] [FRAMEWORK_RES] [APP_PACKAGE]
#  1. explode the AARs that maven-dependency-plugin copied to target/aar/{main,test};
#     their classes.jar (+ libs/*.jar) go into target/classes (main) or target/test-classes (test)
#  2. patch library res that aapt v1 cannot read
#  3. aapt package: app res + every AAR's res -> one resource apk, and R.java for the app
#     package and for every library package whose R.txt is not empty (same ids everywhere)
#  4. write Robolectric's com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${APP_PACKAGE:-proto.app}
command -v "$AAPT" >/dev/null || { echo "no $AAPT: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "no $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

X=$TARGET/aar/x            # exploded AARs
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/android
mkdir -p "$X" "$GEN" "$OUT"

# 1. explode (again, from scratch, whenever the set of AAR files changed)
list=$(cd "$TARGET/aar" && ls main/*.aar test/*.aar 2>/dev/null | sort)
if [ "$list" != "$(cat "$X/list.txt" 2>/dev/null)" ] || [ ! -d "$TARGET/classes/androidx" ]; then
  rm -rf "$X" "$TARGET/classes" "$TARGET/test-classes"
  mkdir -p "$X" "$TARGET/classes" "$TARGET/test-classes"
  for scope in main test; do
    dest=$TARGET/classes; [ "$scope" = test ] && dest=$TARGET/test-classes
    for aar in "$TARGET"/aar/$scope/*.aar; do
      d=$X/$scope/$(basename "$aar" .aar)
      mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
      done
      # 2. what aapt v1 (Android 10) cannot compile:
      if [ -d "$d/res" ]; then
        #  - AAPT2's <id name="x"/> shorthand (activity, lifecycle, savedstate)
        #  - android:lStar (API 31) is not in the Android 10 framework-res (androidx.core's
        #    ColorStateListItem styleable); dropped here, the R field re-added after aapt
        find "$d/res" -path '*/values*' -name '*.xml' -print0 |
          xargs -0 -r sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                                -e 's#<attr name="android:lStar"[[:space:]]*/>##g'
      fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
  done
  echo "$list" > "$X/list.txt"
fi

# 3. aapt
res_args=(-S "$BASEDIR/src/main/res")   # first -S wins over later ones
pkgs=()
rm -rf "$GEN" "$OUT/assets"; mkdir -p "$GEN" "$OUT/assets"
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$OUT/assets/"; fi
for d in "$X"/main/* "$X"/test/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -rn "$d/assets/." "$OUT/assets/"; fi
  # an R class for each library package whose code uses resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" -A "$OUT/assets" \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$OUT/resources.ap_" \
  --output-text-symbols "$OUT"
# the app keeps its own R.java (src/main/java, ids pinned by res/values/public.xml)
rm -f "$GEN/${APP_PACKAGE//.//}/R.java"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar (only on SDK >= 31): keep the
# field, pointing at the app-namespace lStar entry of the same styleable
find "$GEN" -name R.java -print0 | xargs -0 sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#'

# 4. Robolectric reads this from the test class path (what AGP writes for includeAndroidResources)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "aapt: $(ls "$GEN" -R | grep -c 'R.java') R.java files, $(stat -c %s "$OUT/resources.ap_") bytes of resources"
