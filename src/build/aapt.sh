#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR's classes into target/classes (the test-only
# ones into target/test-classes) and has aapt make R, for the app and each library, and the
# resources APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
res=() packages=()
for dir in aar test-aar; do
    classes=$t/classes
    [ $dir = test-aar ] && classes=$t/test-classes
    mkdir -p "$classes"
    for aar in "$t/$dir"/*.aar; do
        [ -e "$aar" ] || continue
        out=$t/unpacked/$(basename "$aar" .aar)
        rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        [ $dir = test-aar ] && continue
        if [ -d "$out/res" ]; then
            # aapt 10 rejects a format on attributes of the android: namespace
            find "$out/res" -path '*values*' -name '*.xml' -exec \
                sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
            res+=(-S "$out/res")
        fi
        if [ -s "$out/R.txt" ]; then
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/smartalert.apk
