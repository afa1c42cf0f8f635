#!/bin/bash
# Run by Maven at generate-sources: unpacks the AndroidX AARs onto the class paths, makes R for the
# app's three packages and every AAR with aapt, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
MANIFEST=src/main/AndroidManifest.xml
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)
EXTRA=com.quamedex.floamenu:com.quamedex.dfhwcloud
RES_ARGS=()
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/unpacked

for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    [ $kind = test ] && continue
    if [ -f "$dir/R.txt" ]; then
      EXTRA=$EXTRA:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
    if [ -d "$dir/res" ]; then
      # aapt v1 reads no <id name="x"/> of aapt2
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      RES_ARGS+=(-S "$dir/res")
    fi
  done
done

aapt package -f -m --auto-add-overlay -M $MANIFEST -S src/main/res "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
javac -nowarn --release 17 -d $T/classes $(find $T/generated-sources/r -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
