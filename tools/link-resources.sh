#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, merges their
# classes into target/aar-classes, links res/ with the AARs' resources through aapt2 against
# Debian's framework-res.apk, writes an R class for each library package with the linked ids, and
# tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-x" "$out/aar-classes" "$out/flat" "$out/generated-sources/r" "$out/robolectric"
mkdir -p "$out/aar-x" "$out/aar-classes" "$out/flat" "$out/generated-sources/r" "$out/robolectric/com/android/tools"

overlays=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/aar-classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
    overlays+=(-R "$out/flat/$name.zip")
  fi
done
aapt2 compile --dir "$root/src/main/res" -o "$out/flat/app.zip"
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" -o "$out/resources.ap_" \
  --auto-add-overlay "${overlays[@]}" -R "$out/flat/app.zip" --output-text-symbols "$out/R.txt"

# Each library's R holds the symbols its own R.txt lists, with the ids of the linked table.
python3 - "$out" <<'PY'
import os, re, sys
out = sys.argv[1]
linked = {}
for line in open(os.path.join(out, "R.txt")):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    linked[(typ, name)] = (kind, value)
for lib in sorted(os.listdir(os.path.join(out, "aar-x"))):
    base = os.path.join(out, "aar-x", lib)
    rtxt = os.path.join(base, "R.txt")
    if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    package = re.search(r'package="([^"]+)"', open(os.path.join(base, "AndroidManifest.xml")).read()).group(1)
    types = {}
    for line in open(rtxt):
        _, typ, name, _ = line.rstrip("\n").split(" ", 3)
        if (typ, name) in linked:
            types.setdefault(typ, []).append((name,) + linked[(typ, name)])
    folder = os.path.join(out, "generated-sources", "r", *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for typ, rows in types.items():
            f.write(f"  public static final class {typ} {{\n")
            for name, kind, value in rows:
                f.write(f"    public static {kind} {name} = {value};\n")
            f.write("  }\n")
        f.write("}\n")
PY

cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.jalnodex.androidtv
PROPS
