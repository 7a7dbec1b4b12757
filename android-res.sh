#!/usr/bin/env bash
# Run by Maven (process-resources): unpacks the androidx AARs and jars that maven-dependency-plugin
# copied to target/aar, puts their classes in target/classes, and has Debian's aapt make their R classes and
# target/resources.ap_ (the resources Robolectric loads) from their res and the app's manifest.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x gen
mkdir -p classes gen aar-x
res=() packages=()
for jar in aar/*.jar; do unzip -qo "$jar" -d classes; done
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if zipinfo -1 "$dir/classes.jar" > /dev/null 2>&1; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then
    # this aapt knows neither <id name="x"/> in values nor the attribute android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
aapt package -f -m -J gen -F resources.ap_ -M ../src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk
javac -nowarn -d classes $(find gen -name R.java)
