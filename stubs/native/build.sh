#!/bin/sh
# Builds the stand-in for the remote-access node library (see quietremote.c) as
# <out>/libquietremote.so for the JVM that runs the tests.
# Usage: stubs/native/build.sh [outdir]   (default: target/native)
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libquietremote.so" "$here/quietremote.c" \
    -I"$java_home/include" -I"$java_home/include/linux" -lpthread
echo "built $out/libquietremote.so"
