#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into $1 (classes into $2), then runs aapt:
# R classes into $3 and the resource package into $4. Called by pom.xml in generate-sources.
set -e
aar=$1; classes=$2; rdir=$3; apk=$4
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$classes" "$rdir"
res=""
pkgs=com.obnoren.shop:com.obnoren.support:com.obnoren.share:com.obnoren.shelf
for a in "$aar"/*.aar; do
	d="$aar/x/$(basename "$a" .aar)"
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		unzip -qo "$a" -d "$d"
		if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
	fi
	if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
		res="$res -S $d/res"
		pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
	fi
done
if [ -d "$base/assets" ]; then res="$res -A $base/assets"; fi
aapt package -f -m --auto-add-overlay -M "$base/AndroidManifest.xml" -S "$base/res" $res \
	-I /usr/share/android-framework-res/framework-res.apk -J "$rdir" -F "$apk" --extra-packages "$pkgs"
