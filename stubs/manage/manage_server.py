#!/usr/bin/python3
"""Stand-in for the management server, the side of the broker that the app calls "teos_manage".

It consumes the queue "teos_manage" on the broker (127.0.0.1:5672, guest/guest, vhost "/") and
- answers identity_request and protocols_request on the request's reply_queue, from devices.json
  (the own device is the "devices" entry for the request's hardware_id, else "default");
- prints every message it gets to stdout, one compact JSON line each, and nothing else there;
- reads lines "<target> <message>" from stdin and publishes them: target is a queue name
  (device_2) or broadcast/<routing key> (broadcast/device_group.10, broadcast/disconnections,
  broadcast/protocols); message is inline JSON or @path to a JSON file. It stops at end of input;
- serves the files in files/ over HTTP on 127.0.0.1:8182 (the apps and firmware that install_app
  and install_firmware download).
Diagnostics go to stderr.

Run: /usr/bin/python3 stubs/manage/manage_server.py [--devices stubs/manage/devices.json]
"""
import argparse
import functools
import json
import os
import sys
import threading
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

import pika

HERE = os.path.dirname(os.path.abspath(__file__))
QUEUE = "teos_manage"
EXCHANGE = "broadcast"


def log(text):
    print(text, file=sys.stderr, flush=True)


class FileHandler(SimpleHTTPRequestHandler):
    def log_message(self, fmt, *args):
        log("http: " + fmt % args)


class ManageServer:
    def __init__(self, devices_path):
        with open(devices_path) as f:
            self.config = json.load(f)
        self.connection = pika.BlockingConnection(pika.ConnectionParameters(
            host="127.0.0.1", port=5672, virtual_host="/",
            credentials=pika.PlainCredentials("guest", "guest")))
        self.channel = self.connection.channel()
        self.channel.queue_declare(QUEUE, durable=True)
        self.channel.exchange_declare(EXCHANGE, exchange_type="topic", durable=True)
        # With confirms, a message that reaches no queue raises UnroutableError.
        self.channel.confirm_delivery()
        self.channel.basic_consume(QUEUE, self.on_message, auto_ack=True)

    def message(self, message_type, **fields):
        message = {"api_version": self.config["api_version"], "message_type": message_type}
        message.update(fields)
        return message

    def identity(self, hardware_id):
        own = self.config["devices"].get(hardware_id, self.config["default"])
        return self.message("identity", device=own,
                            delegated_devices=self.config["delegated_devices"],
                            server=self.config["server"])

    def on_message(self, channel, method, properties, body):
        try:
            message = json.loads(body)
        except ValueError:
            log("not JSON: %r" % body[:200])
            return
        print(json.dumps(message, separators=(",", ":")), flush=True)
        if not isinstance(message, dict):
            return
        message_type = message.get("message_type")
        if message_type == "identity_request":
            self.publish("", message.get("reply_queue"), self.identity(message.get("hardware_id")))
        elif message_type == "protocols_request":
            self.publish("", message.get("reply_queue"),
                         self.message("protocols", protocols=self.config["protocols"]))

    def publish(self, exchange, routing_key, message):
        if not routing_key:
            log("no reply_queue or routing key given")
            return
        try:
            self.channel.basic_publish(exchange, routing_key, json.dumps(message).encode(),
                                       mandatory=True)
        except pika.exceptions.UnroutableError:
            log("not delivered, no queue for %s%s" % (exchange + "/" if exchange else "", routing_key))

    def send_line(self, line):
        target, _, text = line.strip().partition(" ")
        if not target:
            return
        try:
            if text.startswith("@"):
                with open(text[1:]) as f:
                    message = json.load(f)
            else:
                message = json.loads(text)
        except (OSError, ValueError) as e:
            log("bad line %r: %s" % (line.strip(), e))
            return
        if target.startswith(EXCHANGE + "/"):
            self.publish(EXCHANGE, target[len(EXCHANGE) + 1:], message)
        else:
            self.publish("", target, message)

    def read_stdin(self):
        for line in sys.stdin:
            self.connection.add_callback_threadsafe(functools.partial(self.send_line, line))
        self.connection.add_callback_threadsafe(self.channel.stop_consuming)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--devices", default=os.path.join(HERE, "devices.json"))
    parser.add_argument("--files", default=os.path.join(HERE, "files"))
    args = parser.parse_args()

    # Bound first, so a second copy fails here instead of sharing the queue with the first.
    try:
        http = ThreadingHTTPServer(("127.0.0.1", 8182), functools.partial(FileHandler, directory=args.files))
    except OSError as e:
        sys.exit("management server: cannot serve files on 127.0.0.1:8182: %s" % e)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    server = ManageServer(args.devices)
    threading.Thread(target=server.read_stdin, daemon=True).start()
    log("management server: consuming %s, files on http://127.0.0.1:8182/" % QUEUE)
    try:
        server.channel.start_consuming()
    except KeyboardInterrupt:
        pass
    finally:
        http.shutdown()
        if server.connection.is_open:
            server.connection.close()


if __name__ == "__main__":
    main()
