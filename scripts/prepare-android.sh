#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and builds the resource table and R classes with aapt.
# Run by Maven (antrun, generate-sources) with the project's root as $1.
set -euo pipefail
cd "$1"
T=target
FW=/usr/share/android-framework-res/framework-res.apk

extract() { # aar, class dir
    local tmp j; tmp=$(mktemp -d)
    if command -v unzip >/dev/null; then
        unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
    else
        (cd "$tmp" && jar xf "$OLDPWD/$1")
        for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
        done
    fi
    rm -rf "$tmp"
}

stamp=$T/aar/.done
if [ ! -f $stamp ] || [ pom.xml -nt $stamp ]; then
    mkdir -p $T/classes $T/test-classes
    rm -rf $T/aar/res
    for a in $T/aar/main/*.aar; do extract "$a" $T/classes; done
    for a in $T/aar/all/*.aar; do [ -f "$T/aar/main/$(basename "$a")" ] || extract "$a" $T/test-classes; done
    # Each main AAR's res and package, for aapt
    for a in $T/aar/main/*.aar; do
        n=$(basename "$a" .aar); d=$T/aar/res/$n
        mkdir -p "$d"
        unzip -qo "$a" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
        [ -d "$d/res" ] || mkdir -p "$d/res"
        # aapt v1 reads neither aapt2's <id name="x"/> shorthand nor attributes that framework-res lacks
        find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; s/ android:lStar="[^"]*"//g; s/<attr name="android:lStar"[^>]*\/>//g' {} +
    done
    touch $stamp
fi

res_args=(); pkgs=()
for d in $T/aar/res/*/; do
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FW -F $T/resources.ap_ -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# com.alsavo.R is committed (src/main/java/com/alsavo/R.java); the <public> ids in res/values give the same values
rm -f $T/generated-sources/r/com/alsavo/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alsavo
PROPS
