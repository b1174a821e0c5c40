#!/bin/bash
# Installs the Debian packages that the build (aapt, android-framework-res), the network
# namespace (iproute2) and the stand-ins in stubs/ need.
set -e
export DEBIAN_FRONTEND=noninteractive
packages="aapt android-framework-res iproute2 rabbitmq-server python3-pika python3-pysnmp4 openssl nftables"
dpkg -s $packages >/dev/null 2>&1 || { apt-get update && apt-get install -y $packages; }
