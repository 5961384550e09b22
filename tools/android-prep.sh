#!/usr/bin/env bash
# Called by pom.xml (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to target/aar/main (compile+runtime scope) and target/aar/all (all scopes).
#  1. unzips every AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
#     target/test-classes), so kotlinc, javac and surefire all see them;
#  2. links src/main/res plus every AAR's res/ with aapt2 against Debian's framework-res.apk
#     (API 29) into target/android/resources.apk and writes R.java for the app and for every
#     AAR package (ids taken from the one linked table) to target/generated-sources/r;
#  3. writes com/android/tools/test_config.properties for Robolectric's binary resources.
# usage: android-prep.sh BASEDIR FRAMEWORK_RES_APK ANDROID_ALL_JAR
set -euo pipefail
export LC_ALL=C
B=$1 FW=$2 ANDROID_ALL=$3
T=$B/target W=$B/target/android GEN=$B/target/generated-sources/r
APP_MANIFEST=$B/src/main/AndroidManifest.xml

stamp=$W/.stamp
if [[ -f $stamp && -d $T/classes/androidx && -f $T/test-classes/com/android/tools/test_config.properties ]] &&
   [[ -z "$(find "$B/pom.xml" "$B/src/main/res" "$APP_MANIFEST" "$0" $( [[ -d $B/src/main/assets ]] && echo "$B/src/main/assets") -newer "$stamp" 2>/dev/null | head -1)" ]]; then
  echo "android-prep: up to date"; exit 0
fi
rm -rf "$W" "$GEN" "$T/classes/META-INF/services" "$T/test-classes/META-INF/services"; mkdir -p "$W/x" "$W/flat" "$W/res" "$GEN" "$T/classes/META-INF/services" "$T/test-classes/META-INF/services"

# ---- 1. classes ----------------------------------------------------------------------------
explode() { # jar dest tag
  local jar=$1 dest=$2 tag=$3 f
  unzip -qqo "$jar" -d "$dest" -x "META-INF/*" module-info.class 2>/dev/null || [[ $? == 11 ]]
  rm -rf "$W/meta"; mkdir -p "$W/meta"
  unzip -qqo "$jar" 'META-INF/*.kotlin_module' 'META-INF/services/*' -d "$W/meta" 2>/dev/null || true
  for f in "$W"/meta/META-INF/*.kotlin_module; do     # Kotlin reads every META-INF/*.kotlin_module: keep all
    [[ -f $f ]] && cp "$f" "$dest/META-INF/${tag}__$(basename "$f")"
  done
  for f in "$W"/meta/META-INF/services/*; do          # ServiceLoader files: append, never overwrite
    [[ -f $f ]] && { cat "$f"; echo; } >> "$dest/META-INF/services/$(basename "$f")"
  done
  return 0
}
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$W/x/$n
  mkdir -p "$d"; unzip -qqo "$aar" -d "$d" -x "jni/*" lint.jar proguard.txt 2>/dev/null || [[ $? == 11 ]]
  if [[ -f $T/aar/main/$n.aar ]]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [[ -f $j ]] && explode "$j" "$dest" "$n"; done
done

# ---- 2. resources ----------------------------------------------------------------------------
# Debian's framework-res.apk is API 29. Library res may use newer framework attrs (android:lStar):
# give aapt2 a second "android" package (id 0x01) that declares just those attrs, with the ids that
# android-all (SDK 35) has in android.R$attr, so they link with the ids the runtime framework uses.
aapt2 dump resources "$FW" | sed -n 's/^ *resource 0x0101[0-9a-f]* attr\/\([A-Za-z0-9_]*\) PUBLIC.*/\1/p' | sort -u > "$W/fw-attrs.txt"
grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=|\?android:attr/[A-Za-z0-9_]+)' "$W"/x/*/res "$B/src/main/res" 2>/dev/null |
  sed -E 's/name="android:|\?android:attr\/|android:|=|"//g' | sort -u | comm -23 - "$W/fw-attrs.txt" > "$W/newer-attrs.txt" || true
fwx=()
if [[ -s $W/newer-attrs.txt ]]; then
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.* static final int \([A-Za-z0-9_]*\) = \(-\{0,1\}[0-9]*\);/\1 \2/p' > "$W/sdk-attrs.txt"
  mkdir -p "$W/fwx/res/values"
  { echo '<resources>'
    while read -r a; do
      id=$(awk -v a="$a" '$1 == a {print $2}' "$W/sdk-attrs.txt")
      [[ -n $id ]] || continue
      printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$a" "$id"
      echo "$a" >> "$W/fw-attrs.txt"
    done < "$W/newer-attrs.txt"
    echo '</resources>'; } > "$W/fwx/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/fwx/AndroidManifest.xml"
  aapt2 compile --dir "$W/fwx/res" -o "$W/fwx/res.zip"
  aapt2 link -x -I "$FW" --manifest "$W/fwx/AndroidManifest.xml" -o "$W/fwx/fwx.apk" "$W/fwx/res.zip"
  fwx=(-I "$W/fwx/fwx.apk")
  echo "android-prep: newer framework attrs linked by id: $(grep -c 'public ' "$W/fwx/res/values/attrs.xml") of $(wc -l < "$W/newer-attrs.txt") ($(tr '\n' ' ' < "$W/newer-attrs.txt"))"
fi

links=() assets=() rpk=()
for d in "$W"/x/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [[ -s $d/R.txt && -n $pkg ]] && rpk+=("$pkg=$d/R.txt")
  [[ -d $d/assets ]] && assets+=(-A "$d/assets")
  [[ -d $d/res && -n "$(ls -A "$d/res")" ]] || continue
  cp -r "$d/res" "$W/res/$n"
  # drop what is left unknown (an attr android-all does not know either), so aapt2 can link
  find "$W/res/$n" -name '*.xml' -print0 | FWATTRS=$W/fw-attrs.txt xargs -0 perl -0777 -i -pe '
    BEGIN { local $/ = "\n"; open my $f, "<", $ENV{FWATTRS} or die; while (<$f>) { chomp; $ok{$_} = 1 } }
    s{\s*<item\s+name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)}{$ok{$1} ? $& : ""}gse;
    s{\s*<attr\s+name="android:(\w+)"\s*/>}{$ok{$1} ? $& : ""}ge;
    s{\s+android:(\w+)\s*=\s*"[^"]*"}{$ok{$1} ? $& : ""}ge;'
  aapt2 compile --dir "$W/res/$n" -o "$W/flat/$n.zip"
  links+=(-R "$W/flat/$n.zip")
done
aapt2 compile --dir "$B/src/main/res" -o "$W/flat/app.zip"
[[ -d $B/src/main/assets ]] && assets=(-A "$B/src/main/assets" "${assets[@]}")
aapt2 link -o "$W/resources.apk" -I "$FW" "${fwx[@]}" --manifest "$APP_MANIFEST" --auto-add-overlay \
  --no-version-vectors --java "$GEN" --output-text-symbols "$W/R.txt" \
  "${assets[@]}" "${links[@]}" -R "$W/flat/app.zip"
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP_MANIFEST" | head -1)

# one R class per AAR package: the AAR's own R.txt names, the linked table's values
printf '%s\n' "${rpk[@]}" | sort | awk -F= '{print $1}' | uniq | while read -r pkg; do
  [[ $pkg == "$app_pkg" ]] && continue
  files=$(printf '%s\n' "${rpk[@]}" | awk -F= -v p="$pkg" '$1==p {print $2}')
  out=$GEN/${pkg//.//}/R.java; mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  cat $files | sort -u | awk -v pkg="$pkg" -v app="$W/R.txt" '
    BEGIN { while ((getline l < app) > 0) { split(l, a, " "); k = a[2] " " a[3];
              v = l; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; kind[k] = a[1] } }
    { k = $2 " " $3; if (!(k in val)) next; t = $2
      if (!(t in seen)) { seen[t] = 1; types[++nt] = t }
      body[t] = body[t] "    public static " (kind[k] == "int[]" ? "int[] " : "int ") $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {\n  private R() {}"
          for (i = 1; i <= nt; i++) { t = types[i]; print "  public static final class " t " {\n    private " t "() {}"; printf "%s", body[t]; print "  }" }
          print "}" }' > "$out"
done

# ---- 3. Robolectric's build-system properties (keys read by DefaultManifestFactory) ----------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$APP_MANIFEST
android_resource_apk=$W/resources.apk
android_custom_package=$app_pkg
android_merged_assets=$B/src/main/assets
EOF
touch "$stamp"
echo "android-prep: $(ls "$T"/aar/all/*.aar | wc -l) AARs, $(find "$GEN" -name R.java | wc -l) R classes, $(unzip -l "$W/resources.apk" | tail -1 | awk '{print $2}') files in resources.apk"
