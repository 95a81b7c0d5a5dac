#!/usr/bin/env bash
# Puts the AARs' classes on the class path, links the Android resources with aapt into R and
# resources.ap_, writes Robolectric's resource config, and makes the localhost key store.
# Called by Maven in generate-sources: $1 is target/, $2 the generated sources folder.
set -euo pipefail
target=$1; gen=$2
res_args=(); packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aars" "$gen"

unpack() { # aar, classes folder; adds the AAR's res and package for aapt
  local dir="$target/aars/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$1" -d "$dir"
    # aapt v1 knows ids only as <item type="id">, not the newer <id> tag.
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

main_aars=$(tr ':' '\n' < "$target/aars-main.txt")
for aar in $main_aars; do unpack "$aar" "$target/classes"; done
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
  grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenvinix.dpdroidcore
PROPS

[ -f "$target/localhost.p12" ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost \
  -ext SAN=dns:localhost -validity 3650 -storetype PKCS12 -keystore "$target/localhost.p12" \
  -storepass changeit -keypass changeit >/dev/null 2>&1
