#!/usr/bin/env bash
# Build step run by the pom (maven-antrun-plugin) with the paths of the androidx AARs: unpacks
# them, puts their classes in target/classes, and runs Debian's aapt over the app's resources and
# theirs. aapt writes target/app.apk (the resource APK that Robolectric reads, see
# src/test/resources/com/android/tools/test_config.properties) and the AARs' R classes; the app's
# own R.java is the committed one.
set -e
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes
res=() packages=()
for aar in "$@"; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt v1 takes neither <id name=".."/> nor android:lStar (absent from framework-res).
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")/>#<item type="id" name=\1/>#g; /<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J $t/r -F $t/app.apk
find $t/r -name R.java ! -path '*/com/fenlelor/pet/*' -print0 | xargs -0 javac -nowarn -d $t/classes
