#!/usr/bin/env bash
# Compiles the app's and the unpacked libraries' resources with Debian's aapt (v1, API 29
# framework) into target/resources.ap_, makes R for the app and each library package, and
# gathers the libraries' classes into target/aar-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/aar-classes" "$T/generated-sources/r"
res=() packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir="$T/aar/$name/"
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/aar-classes"
  done
  if [ -d "${dir}res" ] && [ -n "$(ls -A "${dir}res")" ]; then
    cp -r "${dir}res" "$T/aar-res/$name"
    # aapt v1 knows neither <id> tags in values nor a format given to a framework attribute,
    # and refuses an id that a layout names before declaring it.
    sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$T/aar-res/$name"/values*/*.xml 2>/dev/null || true
    sed -i 's/"@id\//"@+id\//g' "$T/aar-res/$name"/layout*/*.xml 2>/dev/null || true
    res+=(-S "$T/aar-res/$name")
  fi
  if [ -s "${dir}R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
