#!/usr/bin/env bash
# Prints the path of a `java` running an x86-64 JVM under qemu-user (prepared on first use), for
# libsignal-client's x86-64-only native library on aarch64. The JIT is off (-Xint): under qemu-user
# its code runs several times slower than the interpreter.
set -e
dir="${X86_JVM_DIR:-$HOME/.cache/x86-jvm}"
if [ ! -x "$dir/bin/java" ]; then
  {
    export DEBIAN_FRONTEND=noninteractive
    dpkg --add-architecture amd64
    apt-get update
    apt-get install -y qemu-user-static libc6:amd64 libstdc++6:amd64 libgcc-s1:amd64 zlib1g:amd64
    mkdir -p "$dir/bin" "$dir/deb"
    (cd "$dir/deb" && apt-get download openjdk-17-jre-headless:amd64)
    dpkg-deb -x "$dir"/deb/openjdk-17-jre-headless_*_amd64.deb "$dir/root"
    cat > "$dir/bin/java" <<EOT
#!/bin/sh
exec qemu-x86_64-static "$dir/root/usr/lib/jvm/java-17-openjdk-amd64/bin/java" -Xint "\$@"
EOT
    chmod +x "$dir/bin/java"
  } >&2
fi
echo "$dir/bin/java"
