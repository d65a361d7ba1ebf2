#!/usr/bin/env bash
# Unpacks the AARs in $1: their classes into $2 and, when $3 is given, their resources, which
# aapt packs with the app's into target/resources.ap_ and whose R classes it writes to $3.
set -euo pipefail
aars=$1 classes=$2 gen=${3:-}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -n "$gen" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt reads neither <id name="x"/> nor the android:lStar attribute.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
[ -n "$gen" ] || exit 0
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    ${extra:+--extra-packages "$extra"} -F "$base/target/resources.ap_" -J "$gen"
# The hand-written R is the one that compiles.
rm -f "$gen/dev/localtype/keyboard/R.java"
