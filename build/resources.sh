#!/usr/bin/env bash
# Unpacks the aars that pom.xml copied to target/aars, puts their classes into target/classes,
# gives aapt 1 a fixed copy of their res/ folders and runs it once: it writes the app's R
# (com.dalverex.nebesht.dashtestani.R), an R per library package and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-config/com/android/tools
args=() pkgs=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for j in $T/aars/*.jar; do unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; done
for a in $T/aars/test/*.aar; do unzip -p "$a" classes.jar > "${a%.aar}-classes.jar"; done
for a in $T/aars/test/*-classes.jar; do :; done
# robolectric names the test aars without version in pom.xml's surefire setup
for f in $T/aars/test/*-classes.jar; do mv -f "$f" "$(echo "$f" | sed -E 's/-[0-9][0-9.]*-classes\.jar$/-classes.jar/')" 2>/dev/null || true; done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=src/main/assets
android_custom_package=com.dalverex.nebesht.dashtestani
PROPS
