#!/bin/bash
# Android build steps that Maven lacks (run by exec-maven-plugin in generate-sources):
# unpack the classes of the androidx AARs, link the app's and the AARs' resources with Debian's aapt
# (R.java with final ids, the resource package), and tell Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
RES_ARGS=()
PKGS=()
unpack() { # aar, classes dir
	local aar=$1 out=$2 name tmp
	name=$(basename "$aar" .aar)
	tmp=$T/aar-tmp/$name
	rm -rf "$tmp" && mkdir -p "$tmp"
	unzip -q -o "$aar" -d "$tmp"
	[ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out" -x 'META-INF/*'
	if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
		rm -rf "$T/aar-res/$name" && cp -r "$tmp/res" "$T/aar-res/$name"
		# aapt 1 wants <item type="id" name="x"/> where the AARs write <id name="x"/>
		find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' {} +
		RES_ARGS+=(-S "$T/aar-res/$name")
		PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
	fi
}
for aar in $T/aar/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do unpack "$aar" $T/test-classes; done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
	-S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" -I $FRAMEWORK --extra-packages "$EXTRA" -F $T/kdtesla.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/kdtesla.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.main.kdtesla
PROPS
