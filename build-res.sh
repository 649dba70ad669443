#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes onto the class path, res/ to aapt) and builds R and resources.apk.
# Run by exec-maven-plugin in generate-sources; $1 is java.home.
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/android/gen
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for a in $T/aar/$kind/*.aar; do
    [ -e "$a" ] && ! { [ $kind = test ] && [ -e $T/aar/main/$(basename "$a") ]; } || continue
    d=$T/aar/x/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
    if [ $kind = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FW \
  ${extra:+--extra-packages $extra} -J $T/android/gen -F $T/android/resources.apk
"$1/bin/javac" -nowarn -d $T/classes $(find $T/android/gen -name R.java)
P=$(pwd); printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.obrerex.hailboard\n' \
  "$P/src/main/AndroidManifest.xml" "$P/$T/android/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
