#!/usr/bin/env bash
# Builds the native libraries that Nat loads into target/native: liblt.so is Debian's TagLib (libtag1-dev) under
# the name Nat loads, libmat.so holds Nat's JNI functions (src/main/cpp). Argument: the JDK home (for jni.h).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/native
mkdir -p "$out"
jdk=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$jdk")
lib=$(pkg-config --variable=libdir taglib)
cp -L "$lib/libtag.so.1" "$out/liblt.so"
if [ ! -f "$out/libmat.so" ] || [ src/main/cpp/mat.cpp -nt "$out/libmat.so" ]; then
  g++ -O2 -shared -fPIC -o "$out/libmat.so" src/main/cpp/mat.cpp -I"$jdk/include" -I"$jdk/include/linux" \
    $(pkg-config --cflags taglib) "$out/liblt.so" -Wl,-rpath,'$ORIGIN'
fi
