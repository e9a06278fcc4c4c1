#!/usr/bin/env bash
# Builds the STAND-IN native packet engine (blockerengine.c) as <outdir>/libblockerengine.so for
# the host (x86_64 or aarch64), against the JDK's jni.h. The app loads it with
# System.loadLibrary("blockerengine"); put <outdir> on java.library.path.
#   usage: build.sh <outdir>
set -euo pipefail
out=${1:?usage: build.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$JAVA_HOME/include/jni.h" ] || { echo "jni.h not found under $JAVA_HOME/include (set JAVA_HOME to a JDK)" >&2; exit 1; }
mkdir -p "$out"
${CC:-gcc} -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/libblockerengine.so" "$here/blockerengine.c" -lpthread
echo "built $out/libblockerengine.so"
