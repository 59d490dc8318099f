#!/usr/bin/env bash
# Unpacks the Android libraries (AARs, the PullToRefresh apklib) that Maven copied to target/libs,
# puts their classes into the class output, and makes R and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
libs=$out/libs
classes=$out/classes
gen=$out/generated-sources
mkdir -p "$classes" "$gen/r" "$libs/unpacked"
res_args=()
for lib in "$libs"/*.aar "$libs"/*.apklib; do
  name=$(basename "${lib%.*}")
  dir="$libs/unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$lib" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
done
assets=()
if [ -d src/main/assets ]; then
  assets=(-A src/main/assets)
fi
packages=jp.norvemex.sbfido:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
packages=$packages:android.support.customtabs:android.support.mediacompat:com.handmark.pulltorefresh.library
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  ${assets[@]+"${assets[@]}"} \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen/r" \
  -F "$out/resources.ap_" \
  --extra-packages "$packages"
# Java interfaces from the AIDL files (src/main/aidl/android holds the framework parcelables they import)
mkdir -p "$gen/aidl"
find src/main/aidl -name '*.aidl' -not -path 'src/main/aidl/android/*' -print0 |
  xargs -0 -r -n1 aidl -Isrc/main/aidl -o"$gen/aidl"
# Stand-in for the native library libakuaf (stubs/native/akuaf.c); tests find it through java.library.path
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/akuaf.c -o "$out/native/libakuaf.so"
