#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AAR libraries that the dependency plugin copied
# (their classes into target/classes, test-only ones into target/test-classes) and runs Debian's
# aapt once: R.java for the app and every library package, and target/resources.ap_ with the assets.
# androidx resources clash with the support library's in aapt, so only their classes and R are kept.
set -euo pipefail
fw=$1
cd "$(dirname "$0")/.."
t=target; gen=$t/generated-sources/r
rm -rf $t/aar-x $gen; mkdir -p $t/aar-x $gen $t/classes $t/test-classes
res=(); pkgs=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    [ $scope = main ] && [ -s "$d/R.txt" ] || continue
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    pkgs+=("$pkg")
    case "$pkg" in androidx.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  -S src/main/res "${res[@]}" -A src/main/assets -J $gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# aapt writes no folder entries; Robolectric's AssetManager.list() needs them to see asset folders.
(cd src/main && zip -q ../../$t/resources.ap_ $(find assets -mindepth 1 -type d))
