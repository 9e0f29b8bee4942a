#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: each one's files under <out>/aar/<name>/, and every
# classes.jar and libs/*.jar merged into <out>/classes, so the module's output is one class folder.
set -euo pipefail
out="$1"
rm -rf "$out/aar"; mkdir -p "$out/aar" "$out/classes"
for f in "$out"/aars/*.aar; do
  d="$out/aar/$(basename "$f" .aar)"
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$out/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' \
      'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || { rc=$?; [ $rc -eq 1 ] || [ $rc -eq 11 ]; }
  done
done
