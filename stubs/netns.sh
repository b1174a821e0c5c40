#!/bin/bash
# Runs a command inside the network namespace "cloudcontrol", made here if missing: loopback up
# with multicast on and a route for 224.0.0.0/4 over it, so the autoconnect broadcasts of the app
# never leave the machine. Every run of the app, its servers and its tests goes through this.
set -e
if ! ip netns list | grep -qw cloudcontrol; then
    ip netns add cloudcontrol
    ip netns exec cloudcontrol ip link set lo up
    ip netns exec cloudcontrol ip link set lo multicast on
    ip netns exec cloudcontrol ip route add 224.0.0.0/4 dev lo
fi
exec ip netns exec cloudcontrol "$@"
