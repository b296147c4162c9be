#!/bin/bash
# Resource step, run by Maven in generate-sources: unpacks the support and
# StickyListHeaders aars (classes into target/classes, res/ for aapt), runs
# Debian's aapt to make R and target/resources.ap_, and writes Robolectric's
# test_config.properties. Builds the sample databases from src/main/data/*.sql with
# sqlite3: the word database into target/data, the seed user database into the assets.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=com.selvilia.oteklibrary2
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  # the app keeps its own ExpandableStickyListHeadersListView (src/main/java), so the served one stays out
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 'se/emilsjolander/stickylistheaders/ExpandableStickyListHeadersListView*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
rm -rf "$T/data" "$T/assets"
mkdir -p "$T/data" "$T/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
# the alphabet screens: the placeholder sound for each letter (1-40) and syllable of the chart
# (pinyin-<row>-<col>), and a placeholder tile for each syllable
mkdir -p "$T/assets/Audios" "$T/assets/phonetimages"
for i in $(seq 1 40); do cp src/main/data/placeholder.mp3 "$T/assets/Audios/$i.mp3"; done
for r in $(seq 1 14); do for c in $(seq 1 10); do
  cp src/main/data/placeholder.mp3 "$T/assets/Audios/pinyin-$r-$c.mp3"
  cp src/main/data/phonet-tile.png "$T/assets/phonetimages/pinyin-$r-$c.png"
done; done
(cd src/main/data && sqlite3 "$T/data/xyphonics.sqlite.mp3" < worddb.sql \
  && sqlite3 "$T/assets/userdata.sqlite.mp3" < userdata.sql)
assets=(-A "$T/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.selvilia.koreanword
PROPS
