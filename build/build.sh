#!/usr/bin/env bash
# Stages the sources to compile (src/main/java and stubs/ less build/excluded.txt), unpacks the AARs
# that Maven copied (classes onto the class path, res/ to aapt) and makes R and the resources apk.
set -euo pipefail
target=$1 aars=$1/aars staged=$1/staged-src gen=$1/generated-sources/r
out=$target/classes tout=$target/test-classes
rm -rf "$staged" "$gen"; mkdir -p "$staged" "$gen" "$out" "$tout" "$target/aar-classes"
cp -r src/main/java/. "$staged"/
[ -d stubs ] && cp -r stubs/. "$staged"/
{ grep -v '^\s*\(#\|$\)' build/excluded.txt || true; } | while read -r f; do rm -f "$staged/$f"; done
cd "$aars"
for f in *.aar; do d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir "$d"; unzip -q -o "$f" -d "$d"
    case $d in *monitor*) dest=$tout;; *) dest=$target/aar-classes;; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x "META-INF/*" || true
  fi
done
cd - >/dev/null
# Main classes get the AAR classes on every build (mvn clean removes them).
cp -r "$target/aar-classes/." "$out"/
res=(); for d in "$aars"/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
pk=$(cd "$aars" && grep -ho 'package="[^"]*"' */AndroidManifest.xml | cut -d'"' -f2 | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "${RES_DIR:-src/main/res}" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --custom-package com.talvario.ixviria --extra-packages "za.co.lantetra.tawuniya:com.talvario.sdk.core:$pk"
