#!/bin/bash
# The Android steps Maven has no plugin for; exec-maven-plugin runs this from the repo root in process-resources,
# after maven-dependency-plugin copied the AARs to target/aar/{compile,test}:
# - each AAR's classes.jar (and libs/*.jar) unpacked into target/classes (test AARs: target/test-classes);
# - src/main/res and the AARs' res linked by aapt into target/resources.ap_ with the merged manifest;
# - R classes for the library packages (the hand-written ru/dorlemex/app/R.java stays), compiled into target/classes;
# - Robolectric's com/android/tools/test_config.properties;
# - the build fails when aapt's ids (target/R.txt) drift from R.java.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
ASSETS=src/main/assets
inputs="pom.xml tools src/main/AndroidManifest.xml src/main/res src/main/java/ru/dorlemex/app/R.java"
[ -d $ASSETS ] && inputs="$inputs $ASSETS"
if [ -f $T/android.stamp ] && [ -z "$(find $inputs -newer $T/android.stamp | head -1)" ]; then exit 0; fi

rm -rf $T/aarx $T/gen
mkdir -p $T/aarx $T/gen $T/classes $T/test-classes
res=() manifests=() packages=()
for scope in compile test; do
  out=$T/classes
  [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    d=$T/aarx/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ ! -f "$jar" ] || unzip -qo "$jar" -d $out
    done
    manifests+=("$d/AndroidManifest.xml")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # AAR res is written for aapt2; aapt (v1) wants ids as items and knows no android:lStar (API 31).
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar" *\/>/d' {} +
      res+=(-S "$d/res")
    fi
  done
done

python3 tools/manifest.py src/main/AndroidManifest.xml $T/AndroidManifest.xml "${manifests[@]}"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'androidx.core' | paste -sd:)
assets=()
[ -d $ASSETS ] && assets=(-A $ASSETS)
aapt package -f --auto-add-overlay -M $T/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res[@]}" "${assets[@]}" \
  -F $T/resources.ap_ -m -J $T/gen --custom-package androidx.core --extra-packages "$extra" --output-text-symbols $T
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.dorlemex.app\n' \
  "$PWD/$T/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties

drift=0
while read -r name value; do
  id=$(awk -v n="$name" '$1 == "int" && $3 == n { print $4 }' $T/R.txt)
  if [ -z "$id" ] || [ $((id)) != "$value" ]; then
    echo "R.java: $name = $value, aapt gives ${id:-no id} (see src/main/res/values/public.xml)" >&2
    drift=1
  fi
done < <(sed -n 's/.* int \([A-Za-z_]*\) *= *\([0-9]*\);.*/\1 \2/p' src/main/java/ru/dorlemex/app/R.java)
[ $drift = 0 ]
touch $T/android.stamp
