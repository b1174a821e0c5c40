#!/bin/bash
# Installs the Debian packages that the build (aapt, android-framework-res), the network
# namespace (iproute2) and the stand-ins in stubs/ need, then fetches everything Maven needs,
# since Maven runs offline inside the namespace, which has no way out.
set -e
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive
packages="aapt android-framework-res iproute2 rabbitmq-server python3-pika python3-pysnmp4 openssl nftables"
dpkg -s $packages >/dev/null 2>&1 || { apt-get update && apt-get install -y $packages; }
mvn -B -q test-compile dependency:go-offline
# Surefire fetches its JUnit 4 provider only when the tests start.
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
