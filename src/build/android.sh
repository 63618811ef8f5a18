#!/usr/bin/env bash
# The Android half of the build, run by the pom before the compile (argument: the build folder):
# unpacks each AAR's classes into the output folder, makes the library R classes and the resource
# apk with Debian's aapt, writes Robolectric's test_config.properties, and makes the stub server's
# TLS key and the trust store that points the code's host names at it.
set -euo pipefail
out=$1; base=$(pwd); aars=$out/aars; work=$out/aar; classes=$out/classes
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$work"

if [ ! -f "$work/.done" ]; then
  for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar); dir=$work/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class'
    done
    # framework-res.apk is API 29: older value syntax, and no android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name=("[^"]*")/>#<item type="id" name=\1/>#g' \
        -e 's#<id name=("[^"]*")></id>#<item type="id" name=\1/>#g' \
        -e '/android:lStar/d'
    fi
  done
  touch "$work/.done"
fi

# Resources: the app's own and every AAR's, with R classes for each library that ships an R.txt.
res_args=(); packages=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
gen=$out/r-gen; rm -rf "$gen"; mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$gen" -F "$out/app-res.apk"
rm -f "$gen/com/gardero/android/R.java"
javac -nowarn -d "$classes" $(find "$gen" -name R.java)

config=$out/test-classes/com/android/tools; mkdir -p "$config"
cat > "$config/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/app-res.apk
android_merged_assets=$base/src/main/assets
android_custom_package=com.gardero.android
CONF

# The stub server's key, its certificate naming every host in stubs/hosts, and the trust store.
tls=$out/stub-tls
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"; san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
  keytool -genkeypair -keystore "$tls/stub.p12" -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "san=$san,ip:127.0.0.1" >/dev/null 2>&1
  keytool -exportcert -keystore "$tls/stub.p12" -storepass changeit -alias stub -file "$tls/stub.crt" >/dev/null
  keytool -importcert -noprompt -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$tls/stub.crt" >/dev/null
fi
