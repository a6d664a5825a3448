#!/usr/bin/env bash
# Builds what Android's tools would: unpacks the AARs that Maven copied to target/aar (classes into
# target/classes, or target/test-classes for the test ones), compiles src/main/res with Debian's aapt
# against their resources into R sources and target/resources.ap_, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  classes=$t/classes
  [[ $aar == */test/* ]] && classes=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$classes"
  [[ $aar == */test/* ]] && continue
  if [ -d "$d/res" ]; then
    # aapt takes no <id name=".."/> among values: rewrite it as an id item.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    res+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=jp.gr.java_conf.jiraiya.workdaycalendar
EOF
