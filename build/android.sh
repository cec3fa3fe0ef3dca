#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run in generate-sources (see pom.xml):
# 1. unpacks each AAR that copy-dependencies left in target/aars: its classes go into
#    target/classes (so compile and test class paths hold them), its res into the aapt run;
# 2. compiles the app's resources with Debian's aapt into target/app.ap_ and writes the R classes
#    of the AAR packages (the app's own R.java is committed and keeps its ids, see public.xml);
# 3. builds the native stand-ins of stubs/native with gcc into target/native;
# 4. points Robolectric at the manifest and the resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/native"

packages=()
res=()
for aar in "$T"/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # API-29 framework-res lacks the attributes of values-v31 and later
        rm -rf "$dir"/res/values-v3[1-9]*
        # aapt 1 rejects <id name="x"/> in values files
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id /<item type="id" /g; s/<\/id>/<\/item>/g' {} +
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        res+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/app.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$T/generated-sources/r/com/ea/gp/fifaultimate/R.java"

for lib in eadpsdklib CyriFenLib; do
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$T/native/lib$lib.so" "stubs/native/$lib.c"
done

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.ea.gp.fifaultimate
EOF
