#!/usr/bin/env bash
# Dijalankan Maven (antrun, fase generate-sources) dari folder proyek.
# 1. Membongkar AAR: classes.jar dan libs/*.jar ke target/classes (AAR khusus tes ke target/test-classes).
# 2. Menyalin folder res tiap AAR sambil membetulkan yang tidak dipahami aapt1 (Debian).
# 3. aapt package: R untuk paket pustaka, resources.ap_ untuk Robolectric.
# 4. Menulis test_config.properties yang dibaca Robolectric.
set -euo pipefail

T=target
FW=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/aapt-r"
mkdir -p "$T/aar" "$T/aapt/res" "$T/aapt/assets" "$T/aapt/gen" "$T/classes" "$T/test-classes" \
  "$T/generated-sources/aapt-r"

# Atribut android: yang dikenal framework-res (API 29).
aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' \
  | sort -u > "$T/aapt/atribut-dikenal.txt"

bongkar() { # $1 = berkas aar, $2 = folder kelas tujuan
  local nama d
  nama=$(basename "$1" .aar)
  d="$T/aar/$nama"
  mkdir -p "$d"
  unzip -oq "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -oq "$d/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -oq "$j" -d "$2" -x 'META-INF/*'; done
  return 0
}

for a in "$T"/aar-files/main/*.aar; do bongkar "$a" "$T/classes"; done
for a in "$T"/aar-files/test/*.aar; do
  [ -f "$T/aar-files/main/$(basename "$a")" ] || bongkar "$a" "$T/test-classes"
done

# Salin satu folder res lalu betulkan untuk aapt1. $1 = sumber, $2 = tujuan, $3 = 1 bila bukan folder pertama.
salin_res() {
  cp -r "$1" "$2"
  find "$2" -type f -name '*.xml' -print0 | xargs -0 -r perl -0777 -i -pe '
    BEGIN { local $/ = "\n"; open(my $f, "<", "'"$T"'/aapt/atribut-dikenal.txt") or die;
            while (<$f>) { chomp; $kenal{$_} = 1 } close $f; }
    my $nilai = $ARGV =~ m{/values[^/]*/[^/]+$};
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    if ($nilai) {
      s{<(item|attr)\s+name="android:(\w+)"[^>]*?/>\s*}{$kenal{$2} ? $& : ""}ge;
      s{<(item|attr)\s+name="android:(\w+)"[^>/]*>.*?</\1>\s*}{$kenal{$2} ? $& : ""}gse;
    } else {
      s{\s+android:(\w+)="[^"]*"}{$kenal{$1} ? $& : ""}ge;
    }
  '
  if [ "$3" = 1 ]; then
    # aapt1 mengabaikan "@+id/x" di folder -S selain yang pertama: nyatakan id-nya di values.
    local ids
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$2" | sed 's/@+id\///' | sort -u || true)
    if [ -n "$ids" ]; then
      mkdir -p "$2/values"
      { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
        for i in $ids; do
          grep -rqE "(type=\"id\" name=\"$i\"|name=\"$i\" type=\"id\")" "$2/values" 2>/dev/null \
            || echo "  <item type=\"id\" name=\"$i\"/>"
        done
        echo '</resources>'; } > "$2/values/aapt1-overlay-ids.xml"
    fi
  fi
}

S=(-S src/main/res)
salin_res "$CAP/res" "$T/aapt/res/capacitor" 1
S+=(-S "$T/aapt/res/capacitor")
paket=(com.getcapacitor.android)
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  [ -f "$T/aar-files/main/$n.aar" ] || continue
  if [ -d "$d/res" ]; then
    salin_res "$d/res" "$T/aapt/res/$n" 1
    S+=(-S "$T/aapt/res/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    paket+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# Aset: native-bridge.js milik Capacitor, lalu aset aplikasi (yang menang).
cp -r "$CAP/assets/." "$T/aapt/assets/"
cp -r src/main/assets/. "$T/aapt/assets/"
cp src/main/AndroidManifest.xml "$T/aapt/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/aapt/AndroidManifest.xml" \
  -I "$FW" "${S[@]}" -A "$T/aapt/assets" -J "$T/aapt/gen" \
  --extra-packages "$(IFS=:; echo "${paket[*]}")" -F "$T/aapt/resources.ap_"

cp -r "$T/aapt/gen/." "$T/generated-sources/aapt-r/"
# R aplikasi ditulis tangan (src/main/java/.../R.java); id-nya dipatok di res/values/public.xml.
rm -f "$T/generated-sources/aapt-r/net/torverel/mikrobot/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$T/aapt/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=net.torverel.mikrobot
EOF
