#!/bin/bash
# Rebuilds the stand-in engine archive src/main/assets/engine/engine.jar from this folder: the entry
# class (compiled against the engine API in stubs/java and android-all) and its engine.properties.
set -e
cd "$(dirname "$0")"
ALL=$(find ~/.m2/repository/org/robolectric/android-all -name 'android-all-15-*.jar' | head -1)
tmp=$(mktemp -d)
javac --release 17 -nowarn -d "$tmp" -cp "$ALL" -sourcepath ../java com/lanretro/starmobile/engine/MobileSecurityEngineEntryPoint.java
mkdir -p "$tmp/jar/com/lanretro/starmobile/engine"
cp "$tmp/com/lanretro/starmobile/engine/MobileSecurityEngineEntryPoint.class" com/lanretro/starmobile/engine/engine.properties "$tmp/jar/com/lanretro/starmobile/engine/"
mkdir -p ../../src/main/assets/engine
(cd "$tmp/jar" && jar --create --no-manifest --file engine.jar com)
cp "$tmp/jar/engine.jar" ../../src/main/assets/engine/engine.jar
rm -rf "$tmp"
