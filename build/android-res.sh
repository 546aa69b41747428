#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml). Unpacks the AARs that Maven copied into
# target/aars, packages the app's and the libraries' resources with Debian's aapt (making the
# libraries' R classes), checks that the packaged ids are the ones R.java gives, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN" "$T/lstar"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes"

# unpack AAR CLASSDIR: the AAR's classes.jar and libs/*.jar go into CLASSDIR
unpack() {
    local dir="$T/aar/$(basename "$1" .aar)" jar
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$2"
    done
    rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class" "$2/META-INF/versions"
}

res=() packages=()
for aar in "$T"/aars/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# androidx.core uses android:lStar (API 31), which the API-29 framework lacks: a small package
# that declares it at its platform id is handed to aapt before the framework.
mkdir -p "$T/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
cat > "$T/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"

rm -f "$T/app.ap_"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$T/lstar/lstar.apk" -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$GEN" -F "$T/app.ap_" > "$T/aapt.log" 2>&1 || { grep -v 'beyond type entryCount' "$T/aapt.log" >&2; exit 1; }

# R.java stays the app's only R: every id it shares with aapt's copy must be equal.
APP_R=src/main/java/com/mivolia/groundtruth/R.java
ids() { sed -n -e 's/.*class \([a-z]*\) *{.*/: \1/p' \
        -e 's/.* int \([A-Za-z_0-9]*\) *= *\(0x[0-9a-fA-F]*\|[0-9]*\);.*/\1 \2/p' "$1" |
    while read -r name value; do
        if [ "$name" = : ]; then type=$value; else echo "$type.$name $((value))"; fi
    done | LC_ALL=C sort; }
bad=$(LC_ALL=C join <(ids "$APP_R") <(ids "$GEN/com/mivolia/groundtruth/R.java") | awk '$2 != $3')
[ -z "$bad" ] || { echo "resource ids differ from R.java (name, R.java, aapt):" >&2; echo "$bad" >&2; exit 1; }
rm "$GEN/com/mivolia/groundtruth/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.mivolia.groundtruth
PROPS
