#!/usr/bin/env bash
# Unpacks the Support Library AARs and makes R from src/main/res with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-res
res=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    androidx.test*) dest=$t/test-classes ;;
    *) dest=$t/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$dest" && unzip -q -o "../../$dir/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -J $t/generated-sources/r -F $t/resources.ap_
