#!/usr/bin/env bash
# Run by Maven (antrun) after copy-dependencies: unpacks the AARs in target/aars, puts their jars in
# target/aar-jars for addjars, runs Debian's aapt over the app's and the AARs' resources, compiles
# the R classes and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar" "$T/aar-jars" "$T/r-src" "$T/r-classes"
mkdir -p "$T/aar" "$T/aar-jars" "$T/r-src" "$T/r-classes" "$T/assets" "$T/test-classes/com/android/tools"
res=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$T/aar-jars/$name.jar"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && cp "$lib" "$T/aar-jars/$name-$(basename "$lib")"; done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/r-src" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$T/r-classes" $(find "$T/r-src" -name R.java)
jar cf "$T/aar-jars/r.jar" -C "$T/r-classes" .
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.rensaria.paidviewpoint
EOF
