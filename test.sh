#!/usr/bin/env bash
# Builds and tests the project on x86-64 and aarch64 (see x86-jvm.sh).
set -e
cd "$(dirname "$0")"
jvm=()
if [ "$(uname -m)" = aarch64 ]; then
  jvm=("-Djvm=$(bash x86-jvm.sh)")
fi
mvn -B "${jvm[@]}" verify "$@"
