#!/bin/bash
# Starts the stand-ins of the app's own display and the Android devices it drives, in the
# background, and returns once they answer:
#   127.0.0.1  the own display (android/android_device.py --bravia --firmware, state run/device)
#              and its adbd (android/adbd.py, port 5555, same state folder);
#   127.0.0.2  a display (android/android_device.py --bravia, state run/device-127.0.0.2);
#   127.0.0.3  a player with the control app (android/android_device.py, state run/device-127.0.0.3).
# A stand-in already answering is left alone. Makes the Android folders the app names
# (/data/local/tmp, /cache) if missing. Logs go to run/<name>.log, process ids to run/<name>.pid.
set -e
cd "$(dirname "$0")"
mkdir -p run/device /data/local/tmp /cache

answers() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }

# start <name> <host> <port to wait for> <program and arguments...>
start() {
    local name=$1 host=$2 port=$3
    shift 3
    if ! answers "$host" "$port"; then
        nohup /usr/bin/python3 "$@" >"run/$name.log" 2>&1 </dev/null &
        echo $! >"run/$name.pid"
    fi
}

start display 127.0.0.1 20060 android/android_device.py --host 127.0.0.1 --state run/device --bravia --firmware
start adbd 127.0.0.1 5555 android/adbd.py --host 127.0.0.1 --state run/device
start display-127.0.0.2 127.0.0.2 20060 android/android_device.py --host 127.0.0.2 --state run/device-127.0.0.2 --bravia
start player-127.0.0.3 127.0.0.3 9020 android/android_device.py --host 127.0.0.3 --state run/device-127.0.0.3

for address in 127.0.0.1:20060 127.0.0.1:5555 127.0.0.2:20060 127.0.0.3:9020; do
    for _ in $(seq 20); do
        answers "${address%:*}" "${address#*:}" && continue 2
        sleep 0.5
    done
    echo "start-android-devices.sh: nothing answers on $address (see stubs/run/*.log)" >&2
    exit 1
done
