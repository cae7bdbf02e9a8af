#!/usr/bin/env bash
# Android resources for the Maven build: unpacks the classes of the AARs on the class path, compiles
# the app's and the libraries' resources with Debian's aapt into target/resources.ap_ and R classes,
# and points Robolectric at that apk (test_config.properties).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AARS=$T/aar
GEN=$T/generated-sources/aapt
rm -rf "$AARS" "$GEN"
mkdir -p "$AARS" "$GEN" "$T/classes" "$T/test-aar-classes" "$T/test-classes/com/android/tools"

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
declare -A main_aar=()
while IFS= read -r aar || [ -n "$aar" ]; do main_aar["$aar"]=1; done < <(read_list "$T/aar-main.txt")

res_args=()
libs=()
while IFS= read -r aar || [ -n "$aar" ]; do
    dir="$AARS/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    dest="$T/test-aar-classes"
    [ -n "${main_aar[$aar]:-}" ] && dest="$T/classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ -n "${main_aar[$aar]:-}" ] || continue
    if [ -d "$dir/res" ]; then
        # Old aapt rejects some newer syntax; these rewrites keep the meaning.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        res_args+=(-S "$dir/res")
    fi
    [ -s "$dir/R.txt" ] && libs+=("$dir")
done < <(read_list "$T/aar-test.txt")

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$GEN" --output-text-symbols "$T" -F "$T/resources.ap_"

# One R class per library package, holding that library's symbols with the app's final ids.
for dir in "${libs[@]}"; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != com.veltetra.meshview ] || continue
    out="$GEN/${pkg//.//}"
    mkdir -p "$out"
    awk 'NR == FNR { app[$2 " " $3] = $0; next } ($2 " " $3) in app { print app[$2 " " $3] }' \
        "$T/R.txt" "$dir/R.txt" | sort -s -k2,2 | awk -v pkg="$pkg" '
        BEGIN { print "package " pkg ";\npublic final class R {" }
        $2 != type { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
        $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "public static final int[] " $3 " = " v ";"; next }
        { print "public static final int " $3 " = " $4 ";" }
        END { if (type != "") print "}"; print "}" }' > "$out/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.veltetra.meshview
PROPS
