# Unpacks the AAR libraries that Maven copied to target/aar, puts their classes
# into target/classes and has aapt generate their R classes.
set -e
cd "$(dirname "$0")/target"
args=""; pkgs=""
for f in aar/*.aar; do
  d="${f%.aar}"
  mkdir -p "$d" classes
  (cd "$d" && jar xf "../../$f")
  [ -f "$d/classes.jar" ] && (cd classes && jar xf "../$d/classes.jar")
  # Debian's aapt reads ids only as <item type="id">, and its framework (API 29) has no android:lStar.
  [ -d "$d/res" ] && args="$args -S $d/res" && find "$d/res" -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' -e '/<attr name="android:lStar"\/>/d' {} +
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p generated-sources/r
aapt package -f -m --non-constant-id --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml $args \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}"
