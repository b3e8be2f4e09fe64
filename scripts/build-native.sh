#!/bin/bash
# Builds each native stand-in stubs/native/NAME.c into target/native/libNAME.so.
set -e
cd "$(dirname "$0")/.."
JH="${1:-$JAVA_HOME}"
mkdir -p target/native
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  n=$(basename "$c" .c)
  gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "target/native/lib$n.so" "$c"
done
