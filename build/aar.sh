#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that dependency:copy-dependencies
# left in target/aar/{main,test} on the class paths, and compiles src/main/res with the AARs'
# resources into target/resources.ap_ and the library R classes (target/generated-sources/r).
# $1: the framework-res.apk that aapt links against.
set -euo pipefail
fw=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res=(-S src/main/res)
pkgs=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$out"
    done
    if [ "$scope" = main ] && [ -d "$x/res" ]; then
      res+=(-S "$x/res")
      if [ -s "$x/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      fi
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$fw" \
  "${res[@]}" ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The hand-written src R.java stays the app's R.
rm -f "$t/generated-sources/r/com/rensalin/tv/R.java"
