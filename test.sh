#!/usr/bin/env bash
# Installs what the build needs from Debian (once), then builds every module and runs all tests.
set -euo pipefail
cd "$(dirname "$0")"
tools="aapt android-framework-res apksigner zipalign"
if ! dpkg -s $tools >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $tools
fi
mvn -B verify
