#!/usr/bin/env bash
# Android build steps Maven has no plugin for; run by pom.xml (antrun, generate-sources) from the project root.
#   build/android-prep.sh <android-all jar> <app package>
# 1. Unpacks every AAR that maven-dependency-plugin listed (target/aar/main.txt, target/aar/all.txt, in pom order):
#    classes.jar and libs/*.jar into target/classes (test-scope AARs into target/test-classes).
# 2. Rewrites the library resources that Debian's aapt (Android 10) cannot read.
# 3. Builds a tiny "android" resource package declaring the newer framework attrs the libraries use.
# 4. aapt: R for the app and every library package (target/generated-sources/r) and the resource
#    package target/<app>.ap_; then the test_config.properties Robolectric reads.
set -euo pipefail
ANDROID_ALL=$1
APP_PACKAGE=$2
T=target
U=$T/aar/unpacked
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$U" $T/generated-sources/r $T/aapt
mkdir -p "$U" $T/classes $T/test-classes $T/generated-sources/r $T/aapt

unz() { unzip -q -o "$@" 2>&1 | { grep -v 'excluded filename not matched' || true; }; return "${PIPESTATUS[0]}"; }
split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
main_aars=$(split $T/aar/main.txt)
res_dirs=()
packages=()
n=0
for aar in $(split $T/aar/all.txt); do
  n=$((n + 1))
  d=$U/$(printf '%02d' $n)-$(basename "$aar" .aar)
  # res/*-v3?/: API 31+ qualifiers whose values name system resources aapt 10 does not know.
  unz "$aar" -d "$d" -x 'res/*-v3?/*'
  out=$T/test-classes
  if grep -qxF "$aar" <<< "$main_aars"; then out=$T/classes; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unz "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  if [ "$out" = $T/classes ] && [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && res_dirs+=("$d/res")
  fi
done

# Library resources as they ship that aapt 10 rejects, rewritten in the unpacked copies.
for r in "${res_dirs[@]}"; do
  find "$r" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;                       # <id name> (activity, lifecycle)
    s{<id(\s+name="[^"]*")\s*>(.*?)</id>}{<item type="id"$1>$2</item>}gs;
    s{(<attr\s[^>]*>)}{my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge; # styleables
    s{<dimen(\s+name="[^"]*")>([^<]*%)</dimen>}{<item type="dimen"$1>$2</item>}g; # % dimens (material)
    s{="\@id/}{="\@+id/}g;                                                      # @id/ before its definition
  '
  # @macro/X (material >= 1.9): replaced by its value, then the definitions dropped.
  if grep -rlq '<macro' "$r"; then
    find "$r" -name '*.xml' -print0 | xargs -0 cat | perl -0ne '
      while (/<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/gs) { print "$1\t$2\n" }' > $T/aapt/macros.tsv
    find "$r" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      BEGIN { local $/ = "\n"; open my $f, "<", "'$T'/aapt/macros.tsv" or die; while (<$f>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v } }
      1 while s{\@macro/([\w.]+)}{exists $m{$1} ? $m{$1} : die "unknown macro $1"}ge;
      s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
    '
  fi
done

# Framework attrs newer than aapt's framework-res (API 29) that library resources use, each pinned to its
# id in android-all's android.R$attr.
STUB_ATTRS="lStar"
s=$T/aapt/framework-stub
mkdir -p $s/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $s/AndroidManifest.xml
javap -cp "$ANDROID_ALL" -constants 'android.R$attr' > $T/aapt/android-attrs.txt
{
  echo '<resources>'
  for a in $STUB_ATTRS; do
    id=$(sed -n "s/.* int $a = \(-\?[0-9]*\);/\1/p" $T/aapt/android-attrs.txt)
    [ -n "$id" ] || { echo "android.R\$attr.$a not found in $ANDROID_ALL" >&2; exit 1; }
    printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$a" "$id"
  done
  echo '</resources>'
} > $s/res/values/attrs.xml
aapt package -f -x -M $s/AndroidManifest.xml -S $s/res -I $FRAMEWORK -F $T/aapt/framework-stub.apk

args=(-S src/main/res)
for r in "${res_dirs[@]}"; do args+=(-S "$r"); done
[ -d src/main/assets ] && args+=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
APK=$T/$APP_PACKAGE.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK -I $T/aapt/framework-stub.apk \
  "${args[@]}" -J $T/generated-sources/r --extra-packages "$extra" -F "$APK" 2>&1 |
  { grep -v 'beyond type entryCount\|entry count inconsistent' || true; }  # from the stub's few attrs: harmless

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$APK
android_custom_package=$APP_PACKAGE
EOF
echo "android-prep: ${#packages[@]} library packages, R in $T/generated-sources/r, resources in $APK"
