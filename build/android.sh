#!/usr/bin/env bash
# Turns the AndroidX AARs that Maven copied into target/aar/{main,test} into what a plain JVM build and
# Robolectric use: their classes unpacked into target/classes (test-only ones into target/test-classes),
# one resource table compiled by aapt with the app's res, the libraries' R classes, and the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-unpacked" "$t/gen"

res=()
packages=()
for scope in main test; do
    out="$t/classes"
    [ "$scope" = test ] && out="$t/test-classes"
    for aar in "$t/aar/$scope"/*.aar; do
        dir="$t/aar-unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt 10 knows neither API 30+ resource dirs, aapt2's <id/> form nor android:lStar.
            rm -rf "$dir"/res/*-v3[0-9]*
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g' \
                -e '/<attr name="android:lStar"\/>/d' -e 's/android:lStar="[^"]*"//g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# aapt 10 (API 29) doesn't know specialUse: it reads a copy without the service type, which Robolectric
# still reads from the manifest itself.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/gen/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$t/gen/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$framework" \
    -J "$t/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar: the index of ColorStateListItem_lStar.
core_r="$t/gen/androidx/core/R.java"
lstar=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core_r")
sed -i "s/\(int ColorStateListItem_lStar *= *[0-9]*;\)/\1 public static final int ColorStateListItem_android_lStar = $lstar;/" "$core_r"

# The committed R.java is the app's R.
rm "$t/gen/com/ixsato/tv/R.java"
find "$t/gen" -name R.java > "$t/gen/sources.txt"
javac -nowarn -d "$t/classes" @"$t/gen/sources.txt"

root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.ixsato.tv
PROPS
