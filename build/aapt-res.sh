#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt 1 (called by pom.xml in generate-sources).
#  1. unpacks each AAR: classes.jar (and libs/*.jar) into target/classes (test AARs into target/test-classes),
#     res/ into target/aar-res/<aar>, filtered so that aapt 1 reads it (see ../shared notes: build recipe);
#  2. copies src/main/res to target/app-res, with types 0x01/0x04 swapped in public.xml (aapt 1 wants attr
#     at 0x01, the code loads anims at 0x7f01xxxx), runs aapt, and swaps the two types back (swap_types.py);
#  3. writes the test_config.properties that Robolectric reads.
set -euo pipefail
base=${1:-$(pwd)}
cd "$base"
t=${BUILD_DIR:-target}
fw=/usr/share/android-framework-res/framework-res.apk
app_pkg=com.tortarix.ipcam.android
# the other packages whose R the code names
own_pkgs=app:app.ui:com.kwad.sdk:com.alimm.tanx.core:com.adp.sdk:com.qq.e:com.bytedance.sdk.openadsdk

unpack_classes() { # aar dir
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -x "META-INF/*" -d "$2" 2>/dev/null || true; }
  done
  rm -rf "$tmp"
}

stamp=$t/aar-res/.done
mkdir -p $t/classes $t/test-classes $t/aar-res
if [ "$(ls $t/aar-files/*/ 2>/dev/null)" != "$(cat $stamp 2>/dev/null)" ]; then
  rm -rf $t/aar-res; mkdir -p $t/aar-res
  : > $t/aar-res/packages
  for aar in $t/aar-files/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" $t/classes
    d=$t/aar-res/$name; mkdir -p "$d"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
    if [ -s "$d/R.txt" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> $t/aar-res/packages
    fi
    [ -d "$d/res" ] || { rm -rf "$d"; continue; }
    # aapt 1 links against API 29: drop folders for API 30 and above
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g'
  done
  for aar in $t/aar-files/test/*.aar; do [ -f "$aar" ] && unpack_classes "$aar" $t/test-classes; done
  # every id that the libraries' XML names, declared once (some are used before their @+id)
  mkdir -p $t/aar-res/zz-lib-ids/values
  { echo '<resources>'
    grep -rhoE '@\+?id/[A-Za-z0-9_]+' $t/aar-res/*/res | sed -E 's/@\+?id\///' | sort -u \
      | sed 's/.*/  <item type="id" name="&"\/>/'
    echo '</resources>'; } > $t/aar-res/zz-lib-ids/values/ids.xml
  ls $t/aar-files/*/ > $stamp
fi

# the app's res, with the anim and attr type ids swapped in public.xml
rm -rf $t/app-res; mkdir -p $t/app-res
[ -d src/main/res ] && cp -r src/main/res/. $t/app-res/
if [ -f $t/app-res/values/public.xml ]; then
  sed -i -E 's/0x7f01([0-9a-fA-F]{4})/0x7fSWAP\1/g; s/0x7f04([0-9a-fA-F]{4})/0x7f01\1/g; s/0x7fSWAP/0x7f04/g' \
    $t/app-res/values/public.xml
fi

res_args=(-S $t/app-res)
for d in $t/aar-res/*/res; do res_args+=(-S "$d"); done
res_args+=(-S $t/aar-res/zz-lib-ids)
extra=$own_pkgs:$(sort -u $t/aar-res/packages | grep -vx "$app_pkg" | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)

gen=$t/generated-sources/aapt
rm -rf $gen; mkdir -p $gen
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $fw
     "${res_args[@]}" "${assets[@]}" -J $gen --extra-packages "$extra" -F $t/resources.ap_)
echo "${cmd[*]}" > $t/aapt.cmd
"${cmd[@]}"
python3 build/swap_types.py --types 1:4 --apk $t/resources.ap_ --rdir $gen

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$(realpath -m $t/resources.ap_)
android_custom_package=$app_pkg
EOF
