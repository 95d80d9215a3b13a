#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes into target/classes, compiles and links their resources and assets with the app's (Debian's
# aapt2 against framework-res.apk plus a shim for the API 31+ ids it lacks), compiles the R classes and writes the
# test_config.properties from which Robolectric reads the manifest and resources.
set -euo pipefail
base=$1
target=$base/target
aars=$target/aar
classes=$target/classes
work=$target/android-res
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$work/flat" "$work/shim/res/values" "$target/generated-sources/r"

packages=com.cytero.utils.ui
assets=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
  fi
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    flat=$work/flat/$(basename "$dir").zip
    [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
    packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done

# The framework ids of API 31+ that Debian's API 29 framework-res.apk lacks, linked as a package named "android".
cp "$base/src/build/framework-shim-public.xml" "$work/shim/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/shim/AndroidManifest.xml"
aapt2 compile --dir "$work/shim/res" -o "$work/shim.zip"
aapt2 link -x -I "$framework" --manifest "$work/shim/AndroidManifest.xml" -o "$work/shim.apk" "$work/shim.zip"

aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
libs=()
for flat in "$work"/flat/*.zip; do libs+=(-R "$flat"); done
rm -rf "$target/generated-sources/r"
aapt2 link --auto-add-overlay -I "$framework" -I "$work/shim.apk" --manifest "$base/src/main/AndroidManifest.xml" \
  "${libs[@]}" -R "$work/app.zip" "${assets[@]}" --extra-packages "$packages" \
  --java "$target/generated-sources/r" -o "$target/resources.ap_"
javac -nowarn -d "$classes" $(find "$target/generated-sources/r" -name R.java)

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cytero.buddy
EOF
