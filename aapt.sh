#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, as Gradle does for an Android build: unpacks each
# AAR that Maven copied to target/aar, puts its classes into target/classes, generates the R
# classes of the app and its libraries, and writes the resource package and the test config that
# Robolectric reads. Maven runs it in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d $t/classes
    [ -d "$dir/res" ] || continue
    # aapt takes ids only as <item type="id"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' {} +
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    # androidx.coordinatorlayout keeps its R in src/main/java.
    [ "$package" = androidx.coordinatorlayout ] || packages+=:$package
done
mkdir -p $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -m -J $t/generated-sources/r --extra-packages $packages -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.allenia.htm.app
END
