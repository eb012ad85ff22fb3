#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): puts the classes of the unpacked AARs on the
# class path (target/classes, target/test-classes for test AARs), links the app's and the AARs'
# resources with Debian's aapt into target/resources.ap_, generates R for the app and for every
# library package that reads its own R (androidx.cardview keeps the R.java of src/main/java), and
# writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

for aar in "$target"/aar/*.aar "$target"/aar-provided/*.aar "$target"/aar-test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
done

for dir in "$target"/aar/*/ "$target"/aar-provided/*/ "$target"/aar-test/*/; do
    dir=${dir%/}
    out=$target/classes
    overwrite=-o
    # The compile-only support library never replaces an app library's class of the same name.
    case "$dir" in "$target"/aar-test/*) out=$target/test-classes ;; "$target"/aar-provided/*) overwrite=-n ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q "$overwrite" "$jar" -d "$out"
    done
done

res_args=()
packages=()
for dir in "$target"/aar/*/; do
    dir=${dir%/}
    if [ -d "$dir/res" ]; then
        # aapt reads <item type="id"/> but not the aapt2-only <id/> form.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ] && [ "$package" != androidx.cardview ] && [ -d "$dir/res" ]; then
        packages+=("$package")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
python3 build/swap_types.py "$target/resources.ap_" "$gen" 0x01 0x04

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.drasazo.ordermachine
PROPS
