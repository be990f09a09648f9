#!/usr/bin/env bash
# Starts Weather in MicroEmulator's window, with the stand-in weather server (stubs/weather) on
# loopback; the server stops when the emulator closes. PORT sets the server's port (default 8079).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
port=${PORT:-8079}
java stubs/weather/WeatherServer.java "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp target/dependency/microemulator.jar org.microemu.app.Main --appclasspath target/weather.jar WeatherMIDlet
