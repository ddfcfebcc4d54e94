#!/bin/sh
# Android's part of the build that Maven lacks: the support library's AARs (copied by Maven into
# $1/aar) are unpacked; they give their classes.jar to the classes, and Debian's aapt links their res/ with the app's,
# making R for the app and each library package and the resource package Robolectric reads.
set -e
B="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-libs/classes/com/android/tools" "$B/generated-sources/r"
RES=""
PACKAGES=""
for file in "$B"/aar/*.aar; do
    aar="$B/aar/$(basename "$file" .aar)"
    [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "$file")
    case "$(basename "$aar")" in
        androidx.test*) out="$B/test-libs/classes" ;;   # Robolectric's
        *) out="$B/classes" ;;
    esac
    for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    if [ "$out" = "$B/classes" ] && [ -d "$aar/res" ]; then
        RES="$RES -S $aar/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
        PACKAGES="${PACKAGES:+$PACKAGES:}$pkg"
    fi
done
rm -rf "$B/classes/META-INF"
aapt package -f -m --auto-add-overlay -J "$B/generated-sources/r" \
    -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" $RES \
    -A "$ROOT/src/main/assets" -I "$FRAMEWORK" --extra-packages "$PACKAGES" \
    -F "$B/resources.ap_"
cat > "$B/test-libs/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline
PROPS
