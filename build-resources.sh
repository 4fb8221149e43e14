#!/bin/sh
# Unpacks the AndroidX AARs into target/classes and makes the R classes with Debian's aapt.
set -e
T=target
mkdir -p $T/classes $T/gen $T/aar-unpacked
RES="-S src/main/res"
PKGS="ru.pelraro.mrgservice.showcase:ru.pelraro.mrgservice.support:ru.pelraro.mrgservice.authentication"
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
        RES="$RES -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/res.ap_ --extra-packages "$PKGS"
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
