#!/usr/bin/env bash
# Builds the project and runs the README example (example/Example.java) against the stand-in server.
set -e
cd "$(dirname "$0")"
java=java
if [ "$(uname -m)" = aarch64 ]; then
  java=$(bash x86-jvm.sh)
fi
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
exec "$java" -cp "target/classes:$(cat target/classpath.txt)" example.Example
