#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with theirs (Debian's aapt2).
set -euo pipefail
T=target; G=$T/aar; R=src/main/java/ir/bravolio/app/R.java
[ -f $T/app.apk ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $R $T/classpath.txt -newer $T/app.apk)" ] && exit 0
rm -rf $G $T/r; mkdir -p $G $T/classes $T/test-classes/com/android/tools
links=()
for aar in $(tr ':' '\n' < $T/classpath.txt | grep '\.aar$'); do
  d=$G/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] || continue
  aapt2 compile --dir "$d/res" -o "$d.flata"
  links+=(--extra-packages "$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)" -R "$d.flata")
done
awk '/ class [a-z]+ /{t=$5} / static int /{n=$4; if (t=="style") gsub("_",".",n); print "ir.bravolio.app:" t "/" n " = " $6}' $R | tr -d ';' > $G/ids.txt
aapt2 compile --dir src/main/res -o $G/app.flata
aapt2 link -o $T/app.apk -I $T/dependency/android-all-14-robolectric-10818077.jar --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --stable-ids $G/ids.txt --java $T/r "${links[@]}" -R $G/app.flata
rm $T/r/ir/bravolio/app/R.java
find $T/r -name R.java > $G/r.txt && javac -nowarn -d $T/classes @$G/r.txt
echo "android_resource_apk=$PWD/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
