#!/bin/sh
# Makes what the stand-in servers (stubs/servers) need, under <target>/stubs: keystore.p12 (the certificate
# they serve, also the JVM's trust store), hosts (every stand-in host name -> 127.0.0.1, for
# -Djdk.net.hosts.file) and update/*.apk (the update server's packages, one per android release in
# stubs/data/releases.json, made with Debian's aapt). Idempotent: only what is missing or stale is made.
# Usage: stubs/build-stubs.sh <target dir>
set -eu
target="${1:?usage: build-stubs.sh <target dir>}"
here="$(cd "$(dirname "$0")" && pwd)"
out="$target/stubs"
hosts="license.toolvault.example license.extractor-service.example api.vendor.example license.appvendor.example
api.notify-host.example people.googleapis.com www.googleapis.com localhost"
mkdir -p "$out/update"

if [ ! -f "$out/keystore.p12" ]; then
    san="$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1"
    keytool -genkeypair -keystore "$out/keystore.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass \
        -alias stubs -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=TelsaRa stand-in servers" \
        -ext "SAN=$san" >/dev/null 2>&1
fi

{
    echo "127.0.0.1 localhost"
    for h in $hosts; do [ "$h" = localhost ] || echo "127.0.0.1 $h"; done
} > "$out/hosts"

field() { printf '%s\n' "$2" | sed -n "s/.*\"$1\": *\"\{0,1\}\([^\",]*\)\"\{0,1\}.*/\1/p"; }
grep '"platform": *"android"' "$here/data/releases.json" | while IFS= read -r line; do
    file="$(field package_file "$line")"
    apk="$out/update/$file"
    [ -f "$apk" ] && [ "$apk" -nt "$here/data/releases.json" ] && continue
    work="$out/apk-build/$file"
    mkdir -p "$work"
    cat > "$work/AndroidManifest.xml" <<MANIFEST
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$(field app_id "$line")"
    android:versionCode="$(field version_code "$line")"
    android:versionName="$(field version_name "$line")">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="29" />
    <application android:label="TelsaRa" />
</manifest>
MANIFEST
    aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$apk.tmp"
    mv "$apk.tmp" "$apk"
done
