#!/usr/bin/env bash
# Unpacks each AAR of $1 and puts its classes into $2; with $3 and $4, Debian's aapt2 makes R
# into $3 and the resource file that Robolectric loads into $4. aapt2, not aapt, since
# res/values/public.xml gives the attr that ViewIds holds the id 0x7f030154 (attr type 3).
set -eu
aars=$1 classes=$2 gen=${3:-} apk=${4:-}
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes"
flat=$aars/flat
rm -rf "$flat"; mkdir -p "$flat"
res=() pkgs=()
for aar in $(ls "$aars"/*.aar 2>/dev/null | sort); do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
  done
  [ -n "$gen" ] || continue
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    aapt2 compile --dir "$dir/res" -o "$flat/$(basename "$dir").zip" >&2
    res+=(-R "$flat/$(basename "$dir").zip")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
[ -n "$gen" ] || exit 0
rm -rf "$gen"; mkdir -p "$gen"
aapt2 compile --dir "$top/src/main/res" -o "$flat/app.zip" >&2
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$top/src/main/AndroidManifest.xml" \
  "${res[@]}" -R "$flat/app.zip" --auto-add-overlay -A "$top/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --java "$gen" -o "$apk" >&2
