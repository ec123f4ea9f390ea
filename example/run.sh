#!/usr/bin/env bash
# Builds the library, compiles the example against it and runs it.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example.classpath
CP="target/classes:$(cat target/example.classpath)"
mkdir -p target/example
javac -d target/example -cp "$CP" example/*.java
cp -r example/META-INF example/log4j.properties target/example/
java -cp "target/example:$CP" example.Example
