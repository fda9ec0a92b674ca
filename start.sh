#!/bin/bash
# Builds the MIDlet, starts the music service's server stand-in (stubs/server) on 127.0.0.1 and
# runs the MIDlet in MicroEmulator's window; the MIDlet reaches the stand-in through the JVM's proxy
# settings. PLAYER_HOME, SERVER_PORT and SERVER_DATA move the home folder, port and server data.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
HOME_DIR=${PLAYER_HOME:-$PWD/target/home}
PORT=${SERVER_PORT:-8765}
DATA=${SERVER_DATA:-$PWD/target/server-data}
mkdir -p "$HOME_DIR/.microemulator/filesystem/c" "$DATA"
java -cp "$CP" -Dserver.port="$PORT" -Dserver.data="$DATA" server.MusicServer &
SERVER=$!
trap 'kill $SERVER' EXIT
# The tests (src/test/java/Emulator.java) take the properties and arguments of this line.
java -Duser.home="$HOME_DIR" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -Dmicroedition.configuration=CLDC-1.1 -Dmicroedition.profiles=MIDP-2.0 \
    -Dmicroedition.amms.version=1.1 -Dsupports.mediacapabilities=music \
    -cp "$CP" org.microemu.app.Main --usesystemclassloader --rms file --impl org.microemu.cldc.file.FileSystem TTPod
