#!/bin/sh
# One-time machine setup for the plain-Maven Android build (idempotent; run as root).
#   aapt                  Debian's aapt v1, makes R.java and the resource apk
#   android-framework-res /usr/share/android-framework-res/framework-res.apk, aapt's -I
#   gcc                   builds the native stand-ins of stubs/ (USB socket pair, roadrunner-jni)
set -e
if ! command -v aapt >/dev/null 2>&1 || ! command -v gcc >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res gcc
fi
aapt v
