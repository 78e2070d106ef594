#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars, makes R
# and the resources APK with Debian's aapt, writes Robolectric's test_config.properties, and makes
# the stand-in servers' key and trust stores with keytool. Usage: android-build.sh STOREPASS
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
pass=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/assets

# AAR classes go on javac's and surefire's class paths; Robolectric's own (androidx.test) on the tests' only.
res_dirs=() packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        dest=$t/classes
        case $name in androidx.test.*) dest=$t/test-classes ;; esac
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework \
    -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
# The first commit holds com.mimenia.aoneorange.Manifest itself.
rm -f $t/generated-sources/r/com/mimenia/aoneorange/Manifest.java

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.mimenia.aoneorange
EOF

# A certificate for every host name in stubs/hosts, trusted by the test JVM.
if [ ! -f $t/stub-truststore.p12 ]; then
    san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=$san,ip:127.0.0.1" -storetype PKCS12 -keystore $t/stub-keystore.p12 \
        -storepass "$pass" -keypass "$pass" -noprompt
    keytool -exportcert -alias stub -keystore $t/stub-keystore.p12 -storepass "$pass" -file $t/stub.crt
    keytool -importcert -alias stub -file $t/stub.crt -storetype PKCS12 -keystore $t/stub-truststore.p12 \
        -storepass "$pass" -noprompt
fi
