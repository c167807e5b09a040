#!/bin/sh
# Unpacks the AARs that Maven copied (classes into the class path, resources for aapt) and links
# src/main/res with them into R.java and target/resources.ap_ for Robolectric.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=""
pkgs=""
for dir in aars test-aars; do
  [ -d $T/$dir ] || continue
  case $dir in aars) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for a in $T/$dir/*.aar; do
    [ -e "$a" ] || continue
    name=$(basename "$a" .aar)
    [ $dir = test-aars ] && [ -e $T/aars/$name.aar ] && continue
    d=$T/aar/$name
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$(cd - >/dev/null; cd "$(dirname "$a")"; pwd)/$name.aar")
    [ -f "$d/classes.jar" ] && (cd $out && jar xf "../aar/$name/classes.jar") && rm -rf $out/META-INF
    if [ $dir = aars ]; then
      [ -d "$d/res" ] && res="$res -S $d/res"
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs="$pkgs:$p"
    fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
