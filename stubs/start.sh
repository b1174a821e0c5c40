#!/bin/bash
# Starts the servers the app talks to, in the background, and returns once they answer:
# RabbitMQ (Debian's rabbitmq-server, on 127.0.0.1:5672), the broker-credential web service
# stand-in (broker/broker_service.py, on 127.0.0.1:8181), then the device stand-ins through
# start-android-devices.sh and start-other-devices.sh when present. A server already answering
# is left alone. Installs nothing (see install.sh); logs go to stubs/run/*.log.
# The management server is not started here: it runs in the foreground (manage/manage_server.py).
set -e
cd "$(dirname "$0")"
mkdir -p run

answers() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }

wait_for() {
    for _ in $(seq "$3"); do
        answers "$1" "$2" && return 0
        sleep 1
    done
    echo "start.sh: nothing answers on $1:$2" >&2
    return 1
}

if ! answers 127.0.0.1 5672; then
    # As root, Debian's wrapper runs the server as the rabbitmq user. A node of its own, with its
    # data in its own folder there, so it does not clash with a server outside the network namespace.
    data=/var/lib/rabbitmq/cloudcontrol
    mkdir -p "$data"
    chown rabbitmq:rabbitmq "$data"
    RABBITMQ_NODENAME=cloudcontrol@localhost RABBITMQ_MNESIA_BASE="$data/mnesia" \
        RABBITMQ_LOG_BASE="$data/log" RABBITMQ_PID_FILE="$data/pid" \
        rabbitmq-server -detached || true
fi
wait_for 127.0.0.1 5672 120

if ! answers 127.0.0.1 8181; then
    nohup /usr/bin/python3 broker/broker_service.py >run/broker.log 2>&1 </dev/null &
    echo $! >run/broker.pid
fi
wait_for 127.0.0.1 8181 20

for script in start-android-devices.sh start-other-devices.sh; do
    if [ -f "$script" ]; then
        bash "$script"
    fi
done
