#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# pins src/main/res to the ids of the given R.java and links all resources with aapt into
# target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-jars $T/aar-res $T/classes $T/generated-sources/r
extra=()
res=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  jar=$T/aar-jars/$name.jar
  if [ ! -f "$jar" ] || [ "$aar" -nt "$jar" ]; then
    unzip -p "$aar" classes.jar > "$jar"
    (cd $T/classes && unzip -qo "../aar-jars/$name.jar" && rm -rf META-INF)
    rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name" 2>/dev/null || true
  fi
  if [ -d "$T/aar-res/$name/res" ] && [ -n "$(ls -A "$T/aar-res/$name/res")" ]; then
    res+=(-S "$T/aar-res/$name/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
python3 tools/pin_resources.py
pkgs=$(IFS=:; echo "${extra[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  ${pkgs:+--extra-packages "$pkgs"} "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -m -J $T/generated-sources/r
# The app's R is the given src/main/java/com/obnonia/fon/R.java; only the libraries' R classes are compiled.
rm -rf $T/generated-sources/r/com/obnonia
