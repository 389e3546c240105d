#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here.
#   unpack <target>     unzips the AARs that maven-dependency-plugin copied to <target>/aar/{main,test}:
#                       their classes go to <target>/aar-classes (test-only ones to aar-test-classes) and
#                       are copied into target/classes and target/test-classes.
#   resources <target>  runs Debian's aapt over src/main/res and the AARs' res: R.java for the app and each
#                       library package, and <target>/resources.ap_ (resources, manifest and assets) that
#                       Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
step=$1 target=$2

unjar() { # unzip exits 11 when a jar has no entries
  unzip -q -o "$1" -d "$2" || [ $? -eq 11 ]
}

unpack_aar() { # <aar> <classes dir>
  local dir="$target/aar-x/$3/$(basename "$1" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" "$2"; done
  return 0
}

case $step in
unpack)
  rm -rf "$target/aar-x" "$target/aar-classes" "$target/aar-test-classes"
  mkdir -p "$target/aar-classes" "$target/aar-test-classes" "$target/classes" "$target/test-classes"
  for aar in "$target"/aar/main/*.aar; do unpack_aar "$aar" "$target/aar-classes" main; done
  for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack_aar "$aar" "$target/aar-test-classes" test
  done
  cp -r "$target/aar-classes/." "$target/classes/"
  cp -r "$target/aar-test-classes/." "$target/test-classes/"
  ;;
resources)
  rdir="$target/generated-sources/r"
  rm -rf "$rdir"; mkdir -p "$rdir"
  args=() packages=()
  for dir in "$target"/aar-x/main/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" --extra-packages "$extra" -F "$target/resources.ap_"
  config="$target/test-classes/com/android/tools"
  mkdir -p "$config"
  cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.zalvalor.eguide
PROPS
  ;;
esac
