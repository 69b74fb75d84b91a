#!/usr/bin/env bash
# Build step that Maven runs before compiling: fetches the Android libraries listed in android-libs.txt
# (their Gradle-made POMs can't be resolved by Maven), unpacks their classes into target/classes, makes
# the R classes and target/resources.ap_ with aapt, and the test settings: Robolectric's test_config,
# the hosts file and the certificate of the gateway server stand-in (stubs/host).
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools
if [ ! -f $T/libs/ok ]; then
  rm -rf $T/libs $T/res; mkdir -p $T/libs $T/res
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    grep -v '^#' android-libs.txt | while read -r g v t as; do for a in $as; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; done
    echo '</dependencies></project>'; } > $T/libs/pom.xml
  mvn -q -B -f $T/libs/pom.xml dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory=.
  for f in $T/libs/*.jar $T/libs/*.aar; do
    n=$(basename "${f%.*}")
    if [[ $f == *.aar ]]; then
      unzip -q -o "$f" -d $T/libs/$n
      [ -d $T/libs/$n/res ] && cp -r $T/libs/$n/res $T/res/$n
      grep -o 'package="[^"]*"' $T/libs/$n/AndroidManifest.xml | cut -d'"' -f2 >> $T/libs/packages
      jars=$(ls $T/libs/$n/classes.jar $T/libs/$n/libs/*.jar 2>/dev/null || true)
    else jars=$f; fi
    for j in $jars; do unzip -q -o "$j" -d $T/classes -x module-info.class 'META-INF/versions/*' || [ $? = 11 ]; done
  done
  # aapt v1 knows neither android:lStar (API 31) nor the <id name=".."/> shorthand.
  grep -rl 'android:lStar' $T/res | xargs sed -i '/android:lStar/d'
  grep -rl '<id name=' $T/res | xargs sed -i 's/<id name=/<item type="id" name=/g'
  touch $T/libs/ok
fi
rm -rf $T/r; mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $(printf -- '-S %s ' $T/res/*) \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/resources.ap_ \
  --extra-packages "$(sort -u $T/libs/packages | paste -sd:)"
# androidx.core reads this field, which aapt left out with the lStar lines.
sed -i 's/\(static final int ColorStateListItem_\)\(lStar = [0-9]*;\)/\1\2 public \1android_\2/' $T/r/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=it.galvalia.sms\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
echo '127.0.0.1 backend.example gateway.example' > $T/hosts
[ -f $T/gateway.p12 ] || keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 \
  -dname CN=backend.example -ext SAN=dns:backend.example,dns:gateway.example -storetype PKCS12 \
  -keystore $T/gateway.p12 -storepass astrasms -keypass astrasms
