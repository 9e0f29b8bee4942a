#!/usr/bin/env bash
# Makes R, BuildConfig and the resource apk with Debian's aapt2, and the test_config.properties
# through which Robolectric finds the manifest and the resources.
# Args: <app target dir> <project root> <aar dirs…>   Env: BASE_URL, IS_PLAY
set -euo pipefail
target="$1"; root="$2"; shift 2
fw=/usr/share/android-framework-res/framework-res.apk
work="$target/res-build"; gen="$target/generated-sources/r"
rm -rf "$work" "$gen"; mkdir -p "$work/flat" "$gen" "$target/test-classes/com/android/tools"
pkgs=(); overlays=()
for aars in "$@"; do
  for d in "$aars"/*/; do
    name=$(basename "$d")
    if [ -d "$d/res" ]; then
      # framework-res is API 29: res qualified -v30 and up names what it lacks, except the layout-v*
      # folders (Glance's generated layouts live only there; they use attributes API 29 has)
      mkdir -p "$work/res/$name"
      for r in "$d"/res/*/; do
        [ -d "$r" ] || continue
        [[ "$(basename "$r")" =~ -v(3[0-9]|[4-9][0-9])($|-) && "$(basename "$r")" != layout-v* ]] || cp -r "$r" "$work/res/$name/"
      done
      find "$work/res/$name" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
      if [ -n "$(ls -A "$work/res/$name")" ]; then
        aapt2 compile --dir "$work/res/$name" -o "$work/flat/$name.zip"
        overlays+=(-R "$work/flat/$name.zip")
      fi
    fi
    if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done
app=()
if [ -d "$root/src/main/res" ]; then
  aapt2 compile --dir "$root/src/main/res" -o "$work/flat/app.zip"; app=("$work/flat/app.zip")
fi
# The test manifest: the app's, plus the activity that Compose's test rule starts (ui-test-manifest).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'ir.belrivel.notes' | paste -sd: -)
aapt2 link -I "$fw" --manifest "$work/AndroidManifest.xml" --auto-add-overlay --java "$gen" \
  --extra-packages "$extra" -o "$target/resources.ap_" "${overlays[@]}" "${app[@]}"
mkdir -p "$gen/ir/belrivel/notes"
cat > "$gen/ir/belrivel/notes/BuildConfig.java" <<JAVA
package ir.belrivel.notes;

/** Build settings: BASE_URL is the backend the app calls (Maven property backend.url); the SDK keys
 *  (sentry.dsn, appmetrica.key, posthog.key) are blank unless a build names them, and a blank key
 *  skips that SDK's start. */
public final class BuildConfig {
  public static final boolean IS_PLAY = ${IS_PLAY};
  public static final String BASE_URL = "${BASE_URL}";
  public static final String SENTRY_DSN = "${SENTRY_DSN:-}";
  public static final String APPMETRICA_KEY = "${APPMETRICA_KEY:-}";
  public static final String POSTHOG_KEY = "${POSTHOG_KEY:-}";
}
JAVA
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$work/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ir.belrivel.notes
PROPS
