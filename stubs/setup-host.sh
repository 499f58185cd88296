#!/bin/bash
# Prepares this machine as the device host the app's code names (run as root): Debian's aapt and
# framework-res for the resource APK, /system/bin/sh (a link to /bin/sh), /data/local/tmp and
# /storage/emulated/0.
set -eu
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mkdir -p /system/bin /data/local/tmp /storage/emulated/0
[ -e /system/bin/sh ] || ln -s /bin/sh /system/bin/sh
