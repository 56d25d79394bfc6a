#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs copied into target/aars, then links the app's
# resources with the libraries' by Debian's aapt into the R classes and target/resources.ap_, and
# writes the file that tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
for kind in main test; do
    for aar in target/aars/$kind/*.aar; do
        dir=target/aar/$kind/$(basename "$aar" .aar)
        [ -d "$dir" ] || { mkdir -p "$dir"; (cd "$dir" && jar xf "$root/$aar"); }
    done
done
res=(-S src/main/res)
packages=()
for dir in target/aar/main/*appcompat-v7* target/aar/main/*; do
    [[ " ${res[*]} " == *" $dir/res "* ]] && continue
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rdir=target/generated-sources/r
rm -rf "$rdir" && mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J "$rdir" -F target/resources.ap_
# The app has its own com.melmetra.sdd.Manifest class; aapt's generated ones must not clash with it.
find "$rdir" -name Manifest.java -delete
conf=target/generated-test-resources/robolectric/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.melmetra.sdd
PROPS
