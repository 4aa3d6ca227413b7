#!/usr/bin/env bash
# Run by the pom in generate-sources, after target/libs holds the flat list of libraries: puts their
# classes into target/classes, builds the resources with Debian's aapt into target/zenvalia.ap_ (read
# by Robolectric) and compiles the libraries' R classes. The app keeps its own src/main/java R.java.
set -e
cd "$(dirname "$0")"
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes
res=() packages=()
for lib in target/libs/*; do
  name=$(basename "${lib%.*}")
  if [[ $lib == *.aar ]]; then
    unzip -qo "$lib" -d "target/aar/$name"
    jar="target/aar/$name/classes.jar"
    [ -d "target/aar/$name/res" ] && res+=(-S "target/aar/$name/res")
    packages+=("$(grep -o 'package="[^"]*"' "target/aar/$name/AndroidManifest.xml" | cut -d'"' -f2)")
  else
    jar=$lib
  fi
  [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
done
rm -rf target/classes/module-info.class target/classes/META-INF/versions
# aapt 10 knows neither android:lStar nor the short <id name=".."/> form.
find target/aar -path '*/res/values*/*.xml' -exec sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
  -e 's| android:lStar="[^"]*"||g' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/zenvalia.ap_ -J target/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm target/r/com/zenvalia/app/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)
