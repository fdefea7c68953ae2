#!/bin/sh
# Builds the native stand-ins of stubs/native with gcc (see the top comment of each C file):
#   $1/LIBM2-64.SO (LIBM2-32.SO where Java's os.arch names none of x64, amd64, x86_64, aarch64), the storage
#      server library NativeInterface2 loads; the appliance stand-in serves it as /Java/<name>
#   $1/libmahogany_w32.so, NativeInterface's JNI library, also copied to the class-path root $2
# Usage: build.sh OUT_DIR CLASSES_DIR   (default: stubs/target/native stubs/target/classes)
set -e
src=$(cd "$(dirname "$0")" && pwd)
out=${1:-$src/../target/native}
classes=${2:-$src/../target/classes}
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
case $(uname -m) in x86_64|amd64|aarch64) m2=LIBM2-64.SO ;; *) m2=LIBM2-32.SO ;; esac
mkdir -p "$out" "$classes"
gcc -shared -fPIC -O2 -Wall -pthread -o "$out/$m2" "$src/m2_storage_server.c" "$src/drives.c"
gcc -shared -fPIC -O2 -Wall -pthread -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libmahogany_w32.so" "$src/mahogany_w32.c" "$src/drives.c"
cp "$out/libmahogany_w32.so" "$classes/"
