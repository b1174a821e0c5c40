#!/bin/bash
# Starts the stand-ins in devices/ for the devices that are not Android (pj_link, philips,
# samsung, lg, adcp, cisco_videoconferencing, barco_clickshare, vision_exchange, the targets of
# custom protocol 1, and the light bridge of PhilipsHueService) in the background, at the
# addresses of manage/devices.json, and returns once all listen. A stand-in whose address
# already listens is left alone. Logs and process ids go to stubs/run/<name>.log and .pid.
# Needs Debian's python3-pysnmp4 (lg), openssl (barco_clickshare) and nftables (vision_exchange).
set -e
cd "$(dirname "$0")"
mkdir -p run

listening() { ss -Hln"$1" | awk '{print $4}' | grep -qxF "$2"; }

checks=()
# start NAME t|u:ADDRESS:PORT[,...] SCRIPT ARGS...: starts SCRIPT unless its first address listens.
start() {
    local name=$1 addresses=$2 script=$3
    shift 3
    checks+=("$name=$addresses")
    local first=${addresses%%,*}
    if ! listening "${first%%:*}" "${first#*:}"; then
        nohup /usr/bin/python3 "devices/$script" "$@" >"run/$name.log" 2>&1 </dev/null &
        echo $! >"run/$name.pid"
    fi
}

start philips_4 t:127.0.0.4:5000 philips.py --host 127.0.0.4
start pj_link_5 t:127.0.0.5:4352 pj_link.py --host 127.0.0.5
start lg_6 u:127.0.0.6:161 lg.py --host 127.0.0.6
start adcp_7 t:127.0.0.7:53595 adcp.py --host 127.0.0.7
start cisco_videoconferencing_8 t:127.0.0.8:80 cisco_videoconferencing.py --host 127.0.0.8 --username admin --password secret
start vision_exchange_9 t:127.0.0.9:5544,u:127.0.0.9:9 vision_exchange.py --host 127.0.0.9 --mac 02:00:00:00:00:09
start samsung_10 t:127.0.0.10:1515 samsung.py --host 127.0.0.10
start barco_clickshare_11 t:127.0.0.11:4001 barco_clickshare.py --host 127.0.0.11 --username admin --password secret
start custom_protocol_12 t:127.0.0.12:80,t:127.0.0.12:7000 custom_protocol.py --host 127.0.0.12
start pj_link_13 t:127.0.0.13:4352 pj_link.py --host 127.0.0.13 --password secret
start adcp_14 t:127.0.0.14:53595 adcp.py --host 127.0.0.14 --password secret
start philips_hue_15 t:127.0.0.15:80 philips_hue.py --host 127.0.0.15 --username cloudcontrol

for check in "${checks[@]}"; do
    name=${check%%=*}
    IFS=, read -ra addresses <<<"${check#*=}"
    for address in "${addresses[@]}"; do
        for _ in $(seq 40); do
            listening "${address%%:*}" "${address#*:}" && continue 2
            sleep 0.5
        done
        echo "start-other-devices.sh: $name does not listen on ${address#*:} (see stubs/run/$name.log)" >&2
        exit 1
    done
done
