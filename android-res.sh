#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied every AAR (transitively) to target/aar/.
# Puts the AARs' classes into target/classes, compiles app + AAR resources with Debian's aapt 1
# into target/app.ap_ (read by Robolectric) and compiles the R classes of the app and of each AAR.
set -euo pipefail; shopt -s nullglob
cd "$(dirname "$0")"; T=target; P=
FW=/usr/share/android-framework-res/framework-res.apk
[ -f $FW ] && hash aapt unzip 2>/dev/null || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
rm -rf $T/res $T/r; mkdir -p $T/res $T/r $T/classes
cp -r src/main/res $T/res/0-app                                   # first -S wins
for f in $T/aar/*.aar; do
  a=${f%.aar}; rm -rf $a; unzip -qo $f -d $a
  for j in $a/classes.jar $a/libs/*.jar; do unzip -qo $j -d $T/classes; done
  [ -d $a/res ] && cp -r $a/res $T/res/$(basename $a)
  [ -s $a/R.txt ] && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)
done
# aapt 1 knows no res/navigation: move graphs to res/xml, keep R.navigation.* as aliases
for f in $T/res/*/navigation/*.xml; do
  n=$(basename $f .xml); d=${f%/navigation/*}; mkdir -p $d/xml $d/values; mv $f $d/xml/
  echo "<resources><item type=\"navigation\" name=\"$n\">@xml/$n</item></resources>" > $d/values/navigation_$n.xml
done
rm -rf $T/res/*/navigation $T/res/*/*-v3[0-9]*                    # API 30+ resources need a newer framework
find $T/res -path '*/values*/*.xml' -exec sed -i -E -e 's#<attr name="android:lStar"\s*/>##g' \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
find $T/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +   # aapt 1: no forward @id refs
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW $(printf -- '-S %s ' $T/res/*) \
  $([ -d src/main/assets ] && echo -A src/main/assets) -J $T/r -F $T/app.ap_ --extra-packages evp.android.memorial$P
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
