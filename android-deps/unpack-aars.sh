#!/usr/bin/env bash
# Unpacks every AAR that maven-dependency-plugin copied to $1/aar-files:
#   $1/aars/<file-name>/{AndroidManifest.xml,res/,R.txt,classes.jar,libs/}
#   classes.jar and libs/*.jar of each are unzipped into $1/classes (this module's output).
set -euo pipefail
target="$1"
rm -rf "$target/aars"
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" -x 'jni/*' 'assets/*' 'lint.jar' 'proguard.txt' 'public.txt' 'annotations.zip' 'aidl/*' || true
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
  done
done
# aapt v1 (Debian's) cannot read three things that aapt2-era AARs contain; rewrite them in the copies:
#  1. <id name="x"/> in values  -> <item type="id" name="x"/>      ("Found tag id where item is expected")
#  2. <attr name="android:x" format="..."/> inside declare-styleable -> drop format ("Attribute android:x has already been defined")
#  3. forward references "@id/x" in layouts -> "@+id/x"        ("No resource found that matches the given name")
find "$target/aars" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
find "$target/aars" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
echo "unpack-aars: $(ls "$target/aars" | wc -l) AARs unpacked"
