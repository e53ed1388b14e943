#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, and links their res/ with src/main/res through aapt2 into
# target/resources.ap_ and the R classes in target/generated-sources/r.
set -e
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OUT=target/aapt2
rm -rf "$OUT" target/generated-sources/r
mkdir -p "$OUT/lib" target/classes target/generated-sources/r
LIBS=""
PACKAGES=""
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$OUT/lib/$name"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    PACKAGES="$PACKAGES${PACKAGES:+:}$package"
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$OUT/$name.zip"
        LIBS="$LIBS -R $OUT/$name.zip"
    fi
done
aapt2 compile --dir src/main/res -o "$OUT/app.zip"
aapt2 link -o target/resources.ap_ -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    --java target/generated-sources/r --auto-add-overlay $LIBS -R "$OUT/app.zip" \
    --extra-packages "$PACKAGES"
