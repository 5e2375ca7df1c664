#!/bin/sh
# Builds the game and starts it in MicroEmulator's phone window (device profile: device/motorola).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt):device" org.microemu.app.Main \
    --device motorola/device.xml --propertiesjad device/game.jad "$@" CMIDlet
