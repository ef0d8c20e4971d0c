#!/usr/bin/env bash
# Starts the stand-in Minecraft server (not a real server: see stubs/ in the README) in run/, with
# the SKKeyAll jar in run/plugins. Builds the stand-in and the jar first when either is missing.
set -e
cd "$(dirname "$0")/.."
[ -f stubs/target/server-standin.jar ] || mvn -q -f stubs/pom.xml install
[ -f target/SKKeyAll.jar ] || mvn -q package -DskipTests
mkdir -p run/plugins
cp target/SKKeyAll.jar run/plugins/
exec java -jar stubs/target/server-standin.jar run
