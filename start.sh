#!/bin/sh
# Starts PowerGrasp in MicroEmulator's window. The phone's file system is the folder ./phone
# (roots c: and e: under phone/.microemulator/filesystem/); arguments are passed on to MicroEmulator.
set -e
cd "$(dirname "$0")"
[ -f target/PowerGrasp.jar ] || mvn -q -DskipTests package
mkdir -p "phone/.microemulator/filesystem/c:/other" "phone/.microemulator/filesystem/e:"
M=$HOME/.m2/repository/org/microemu
CP=$M/microemulator/2.0.4/microemulator-2.0.4.jar:$M/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar:target/PowerGrasp-stubs.jar
exec java $JAVA_OPTS -Duser.home="$PWD/phone" -cp "$CP" org.microemu.app.Main \
    --appclasspath target/PowerGrasp.jar --propertiesjad target/PowerGrasp.jad com.norvovik.powergrasp.PowerGrasp "$@"
