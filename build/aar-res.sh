# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes and
# builds the R classes and target/resources.ap_ from src/main/res and every AAR res folder.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/aar target/classes
for f in target/aars/*.aar; do n=target/aar/$(basename $f .aar); [ -d $n ] || unzip -q -o $f -d $n; [ -f $n/classes.jar ] && unzip -q -o $n/classes.jar -d target/classes; done
S=""; P=""
for d in target/aar/*/; do
  pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pk" ] || continue
  P="$P:$pk"
  case $pk in android.support*|android.arch*) continue;; esac
  [ -d $d/res ] && S="$S -S $d/res"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r --extra-packages ${P#:} -F target/resources.ap_
# The app keeps its own com.jaldenor.keep.Manifest (the JPush permission); aapt's copy would clash.
rm -f target/generated-sources/r/com/jaldenor/keep/Manifest.java
