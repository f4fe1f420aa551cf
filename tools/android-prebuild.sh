#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin in `initialize`:
#  0. copy src/main/java to target/main-src (the pom's sourceDirectory) without the checked-in copies of
#     Dagger/Hilt output (kapt regenerates them; fed to kapt/javac twice they are "duplicate class");
#  1. unzip every AAR copied by maven-dependency-plugin to target/aar-files/{main,test};
#     put the contents of classes.jar and libs/*.jar into target/classes (test-only AARs:
#     target/test-classes), so that kotlinc, kapt, javac and surefire all see them;
#  2. aapt (v1, Debian) -> R.java for the app and for every AAR package that has resources,
#     and target/resources.ap_ (binary resources for Robolectric);
#  3. target/test-classes/com/android/tools/test_config.properties for Robolectric;
#  4. BuildConfig (DEBUG, API_BASE_URL) from the pom's build settings, as Android builds write it.
# Usage: android-prebuild.sh <project basedir> <build directory>
set -euo pipefail
BASE=$1; T=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# target/classes is on kapt's class path (it holds the AAR classes): classes of an earlier build there
# (Hilt's processedrootsentinel) make Hilt skip DaggerApp_HiltComponents_SingletonC on a rebuild
# without `clean`. So every build starts from empty class and kapt folders.
rm -rf "$T/classes" "$T/test-classes" "$T/generated-sources/kapt" "$T/generated-sources/kaptKotlin" \
  "$T/kaptStubs" "$T/kapt-output"
rm -rf "$T/main-src"; mkdir -p "$T/main-src"
tar -C "$BASE/src/main/java" -cf - \
  --exclude='*_*Factory.java' --exclude='*_HiltModules.java' --exclude='*_MembersInjector.java' \
  --exclude='*_GeneratedInjector.java' . | tar -C "$T/main-src" -xf -

rm -rf "$T/aars" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res_args=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for f in "$T/aar-files/$kind"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    # aar-files/test holds every AAR: keep only the test-only ones there
    [ $kind = test ] && [ -e "$T/aar-files/main/$name.aar" ] && continue
    d=$T/aars/$name
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      # exit 1 is unzip's warning (e.g. the empty classes.jar of WebRTC's AAR, whose classes sit in libs/)
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out" || [ $? -eq 1 ]; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 fixes, on a copy: (a) it knows no framework attribute newer than API 29: android:lStar
      # (API 31) is dropped where set, and in <declare-styleable> replaced by a local attr "android_lStar"
      # so that R.styleable.ColorStateListItem_android_lStar, which androidx.core's code reads, exists;
      # (b) it lacks aapt2's <id name="x"/> shorthand for <item name="x" type="id"/>
      cp -r "$d/res" "$T/aar-res/$name"
      { grep -rlE 'android:lStar|<id ' "$T/aar-res/$name" || true; } | xargs -r sed -i -E \
        -e 's/ android:lStar="[^"]*"//g' \
        -e 's/<attr name="android:lStar"[[:space:]]*\/>/<attr name="android_lStar" format="float"\/>/g' \
        -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item name="\1" type="id"\/>/g'
      res_args+=(-S "$T/aar-res/$name")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)
# aapt's framework (API 29) knows no foregroundServiceType="microphone" (API 30): it reads a copy
# without it; Robolectric reads the manifest itself.
mkdir -p "$T/aapt-manifest"
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$MANIFEST" > "$T/aapt-manifest/AndroidManifest.xml"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$T/aapt-manifest/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$app_pkg
PROPS
mkdir -p "$T/generated-sources/r/${app_pkg//.//}"
cat > "$T/generated-sources/r/${app_pkg//.//}/BuildConfig.java" <<JAVA
package $app_pkg;

public final class BuildConfig {
  public static final boolean DEBUG = ${BUILD_DEBUG:-true};
  public static final String APPLICATION_ID = "$app_pkg";
  public static final String API_BASE_URL = "${API_BASE_URL}";
}
JAVA
echo "android-prebuild: $(ls "$T/aars" | wc -l) AARs, ${#res_args[@]} -S args, R for $app_pkg + $(echo "$extra" | tr ':' '\n' | grep -c .) packages"
