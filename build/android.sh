#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes.jar into target/classes, res/ for aapt),
# runs Debian's aapt over the app's and the libraries' resources (R.java for every package, and the
# resource table that Robolectric reads), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/aar-res" "$T/generated-sources/r" "$T/test-config/com/android/tools"
stamp=$T/aar-res/.done
if [ ! -f "$stamp" ]; then
  for aar in "$T"/aar/*.aar; do
    n=$(basename "$aar" .aar)
    d=$T/aar-res/$n
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
    if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*'); fi
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
        -e 's#"@id/#"@+id/#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g'
    fi
  done
  # AARs that only the tests use (androidx.test:monitor): their classes go on the test class path.
  mkdir -p "$T/test-classes"
  for aar in "$T"/aar-test/*.aar; do
    [ -f "$T/aar/$(basename "$aar")" ] && continue
    tmp=$(mktemp -d)
    (cd "$tmp" && unzip -qo "$aar" classes.jar 2>/dev/null || true)
    [ -f "$tmp/classes.jar" ] && (cd "$T/test-classes" && unzip -qo "$tmp/classes.jar" -x 'META-INF/*')
    rm -rf "$tmp"
  done
  touch "$stamp"
fi
res=(-S src/main/res)
pkgs=()
for d in "$T"/aar-res/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -F "$T/resources.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=mr.dzianis.music_player
EOF
