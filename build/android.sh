#!/usr/bin/env bash
# Android build steps Maven has no plugin for here (run by exec-maven-plugin at generate-sources):
# unpacks each AAR's classes onto the class path, makes R and resources.ap_ with Debian's aapt from the
# app's and the libraries' res/, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_dirs=(); packages=()
for aar in $T/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); name=$(basename "$aar" .aar); dir=$T/aar/$name
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$out" -x 'META-INF/*.kotlin_module' 2>/dev/null || [ $? = 11 ]
      mkdir -p "$out/META-INF"
      # Each library keeps its own Kotlin module file, so none overwrites another.
      for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
        unzip -p "$jar" "$m" > "$out/META-INF/${name}-$(basename "$m")"
      done
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows no android:lStar (API 31) and no <id name=.../> in values.
      { grep -rl 'lStar\|<id name=' "$dir/res" 2>/dev/null || true; } | while read -r f; do
        sed -i -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
               -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$f"
      done
    fi
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_dirs[@]}" -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalvilix.basilissa
PROPS
