#!/usr/bin/env bash
# Runs in generate-sources: puts the AARs' classes on the class path, makes the libraries' R
# classes and the resource apk with aapt, and tells Robolectric where they are.
set -euo pipefail
B=${1:-target}; FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
resargs=(); packages=()
for aar in "$B"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$B/classes"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    resargs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
first=${packages[0]}; extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m -J "$B/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  "${resargs[@]}" --auto-add-overlay -I "$FRAMEWORK" --custom-package "$first" \
  --extra-packages "$extra" -F "$B/resources.ap_"
root=$(cd "$B" && pwd)
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.normeno.finance
PROPS
exit 0
