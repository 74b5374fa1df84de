#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# pins src/main/res to the ids of the given R.java (target/stable-ids.txt) and links all resources with
# aapt2 into target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-jars $T/aar-res $T/classes
extra=()
libs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  jar=$T/aar-jars/$name.jar
  if [ ! -f "$jar" ] || [ "$aar" -nt "$jar" ]; then
    unzip -p "$aar" classes.jar > "$jar"
    rm -f "$T/classes/.aar-$name"
    rm -rf "$T/aar-res/$name" "$T/aar-res/$name.zip" && mkdir -p "$T/aar-res/$name"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar-res/$name" 2>/dev/null || true
    if [ -d "$T/aar-res/$name/res" ] && [ -n "$(ls -A "$T/aar-res/$name/res")" ]; then
      aapt2 compile --dir "$T/aar-res/$name/res" -o "$T/aar-res/$name.zip"
    fi
  fi
  # javac reads the AARs' classes from target/classes (a marker file tells they are there)
  if [ ! -f "$T/classes/.aar-$name" ]; then
    (cd $T/classes && unzip -qo "../aar-jars/$name.jar" && rm -rf META-INF) && touch "$T/classes/.aar-$name"
  fi
  if [ -f "$T/aar-res/$name.zip" ]; then
    libs+=(-R "$T/aar-res/$name.zip")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
python3 tools/pin_resources.py
rm -f $T/res-app.zip
aapt2 compile --dir src/main/res -o $T/res-app.zip
pkgs=$(IFS=:; echo "${extra[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids $T/stable-ids.txt \
  --java $T/generated-sources/r ${pkgs:+--extra-packages "$pkgs"} "${assets[@]}" $T/res-app.zip "${libs[@]}"
# The app's R is the given src/main/java/com/obnonia/fon/R.java; only the libraries' R classes are compiled.
rm -rf $T/generated-sources/r/com/obnonia
