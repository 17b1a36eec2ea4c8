#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path and builds the Android resources, run by Maven.
#   main: unzips each compile AAR's classes.jar and libs/*.jar into target/classes, then runs
#         Debian's aapt over the library manifest and the AARs' res to make R (compiled into
#         target/classes)
#   test: unzips the test-only AARs into target/test-classes, compiles the test manifest (it
#         declares the activities that tests start) with the same resources into
#         target/resources.ap_, and writes Robolectric's test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
mode=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
package=io.github.brimera.imagepickerkmp

unpack_classes() { # $1 aar, $2 output dir
  local tmp
  tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}

# res of each main AAR under target/aars/res/<name>, rewritten for aapt 1, and the packages of
# the AARs whose R.txt is not empty
res_args=()
packages=()
collect_res() {
  local aar name dir
  for aar in "$target"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aars/res/$name
    if [[ ! -d $dir ]]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
      if [[ -d $dir/res ]]; then
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e '/android:lStar/d' {} +
      fi
    fi
    [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
    if [[ -s $dir/R.txt ]]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}

run_aapt() { # $1 manifest, then the outputs: -J <R.java dir> or -F <resource apk>
  local manifest=$1 IFS=:
  shift
  aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res_args[@]}" \
    --extra-packages "${packages[*]}" "$@" >/dev/null
}

case $mode in
  main)
    mkdir -p "$target/classes"
    for aar in "$target"/aars/main/*.aar; do unpack_classes "$aar" "$target/classes"; done
    collect_res
    rm -rf "$target/generated-sources/r"
    mkdir -p "$target/generated-sources/r"
    run_aapt 001_imagepickerkmp/src/main/AndroidManifest.xml -J "$target/generated-sources/r"
    find "$target/generated-sources/r" -name R.java -print0 |
      xargs -0 javac -nowarn --release 17 -d "$target/classes"
    ;;
  test)
    mkdir -p "$target/test-classes"
    for aar in "$target"/aars/test/*.aar; do
      [[ -f $target/aars/main/$(basename "$aar") ]] || unpack_classes "$aar" "$target/test-classes"
    done
    collect_res
    run_aapt 001_imagepickerkmp/src/test/AndroidManifest.xml -F "$target/resources.ap_"
    mkdir -p "$target/test-classes/com/android/tools"
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/001_imagepickerkmp/src/test/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
    ;;
esac
