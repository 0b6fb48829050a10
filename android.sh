#!/usr/bin/env bash
# Run by Maven before compiling. Maven can't resolve AndroidX's AARs, so this fetches the list
# below flat (group, artifacts, version, type if not aar) into target/classes, and links the
# resources with Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
t=$PWD/target; d=$t/deps
if [ ! -d $d/lib ]; then
  mkdir -p $d
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    while read -r g as v ty; do for a in ${as//,/ }; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${ty:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; done <<'LIST'
androidx.activity activity,activity-compose,activity-ktx 1.9.3
androidx.annotation annotation-experimental 1.4.1
androidx.annotation annotation-jvm 1.8.1 jar
androidx.arch.core core-common 2.2.0 jar
androidx.arch.core core-runtime 2.2.0
androidx.autofill autofill 1.0.0
androidx.collection collection-jvm,collection-ktx 1.4.4 jar
androidx.compose.animation animation-android,animation-core-android 1.7.6
androidx.compose.foundation foundation-android,foundation-layout-android 1.7.6
androidx.compose.material material-icons-core-android 1.6.0
androidx.compose.material material-ripple-android 1.7.6
androidx.compose.material3 material3-android 1.3.1
androidx.compose.runtime runtime-android,runtime-saveable-android 1.7.6
androidx.compose.ui ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android,ui-test-android,ui-test-junit4-android 1.7.6
androidx.concurrent concurrent-futures,concurrent-futures-ktx 1.2.0 jar
androidx.core core 1.13.1
androidx.core core-ktx 1.13.0
androidx.customview customview-poolingcontainer 1.0.0
androidx.emoji2 emoji2 1.3.0
androidx.graphics graphics-path 1.0.1
androidx.interpolator interpolator 1.0.0
androidx.lifecycle lifecycle-common-jvm,lifecycle-common-java8 2.8.7 jar
androidx.lifecycle lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate 2.8.7
androidx.profileinstaller profileinstaller 1.3.1
androidx.savedstate savedstate,savedstate-ktx 1.2.1
androidx.startup startup-runtime 1.1.1
androidx.tracing tracing 1.1.0
androidx.versionedparcelable versionedparcelable 1.1.1
androidx.test core 1.7.0
androidx.test monitor 1.8.0
androidx.test.espresso espresso-core,espresso-idling-resource 3.7.0
com.google.guava listenablefuture 1.0 jar
org.jetbrains annotations 23.0.0 jar
org.jetbrains.kotlinx atomicfu-jvm 0.17.0 jar
org.jetbrains.kotlinx kotlinx-coroutines-android,kotlinx-coroutines-core-jvm,kotlinx-coroutines-test-jvm 1.8.1 jar
javax.inject javax.inject 1 jar
org.hamcrest hamcrest-library 1.3 jar
LIST
    echo '</dependencies></project>'; } > $d/pom.xml
  mvn -B -q -f $d/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DoutputDirectory=$d/lib
fi
res=(); pkgs=(); mkdir -p $d/aar $t/classes
for f in $d/lib/*; do
  x=$d/aar/$(basename $f)
  case $f in *.jar) unzip -qo $f -d $t/classes; continue ;; esac
  unzip -qo $f -d $x
  for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  [ -d $x/res ] || continue
  # Debian's aapt (API 29) reads neither android:lStar (API 31) nor <id name=".."/>.
  find $x/res -name '*.xml' -exec sed -i -e '/"android:lStar"/d' -e 's/ android:lStar="[^"]*"//' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' {} +
  res+=(-S $x/res)
  [ -s $x/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml))
done
rm -rf $t/r; mkdir -p $t/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $t/r -F $t/resources.ap_
rm $t/r/com/example/melvn/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf '%s\n' "android_resource_apk=$t/resources.ap_" "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  android_custom_package=com.example.melvn > $t/test-classes/com/android/tools/test_config.properties
