#!/usr/bin/python3
"""Stand-in for a wireless presentation base unit's HTTPS interface, as BarcoDeviceService uses it.

HTTPS on port 4001 of --host, with a self-signed certificate that the openssl command makes at
the first start (kept in --state, default stubs/run/barco_clickshare), and Basic authentication
(--username, --password), else 401. GET /v1.0/<path> answers {"data": {"value": ...}};
PUT with the form body value=true|false sets Display/StandbyState and Audio/Enabled. The unit's
state is kept in memory.

Run: /usr/bin/python3 stubs/devices/barco_clickshare.py --host 127.0.0.11 --username admin --password secret
"""
import json
import os
import ssl
import subprocess
import threading
from urllib.parse import parse_qs

from common import Handler, HTTPServer, arguments, log, serve

HERE = os.path.dirname(os.path.abspath(__file__))
args = arguments(__doc__.splitlines()[0], username="admin", password="secret",
                 state=os.path.join(HERE, "..", "run", "barco_clickshare"))
last = int(args.host.split(".")[-1])
LOCK = threading.Lock()
values = {"Display/StandbyState": False, "Audio/Enabled": True, "Display/OutputTable/1/Port": "HDMI",
          "Software/FirmwareVersion": "1.18.0", "Network/Wlan/MacAddress": "02:00:00:00:01:%02x" % last,
          "DeviceInfo/SerialNumber": "1863%06d" % last, "DeviceInfo/ArticleNumber": "CS-100",
          "OnScreenText/Language": "en"}
WRITABLE = {"Display/StandbyState", "Audio/Enabled"}


def certificate():
    """Makes the key and self-signed certificate once; returns their paths."""
    os.makedirs(args.state, exist_ok=True)
    cert, key = os.path.join(args.state, "cert.pem"), os.path.join(args.state, "key.pem")
    if not (os.path.exists(cert) and os.path.exists(key)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=" + args.host, "-keyout", key, "-out", cert],
                       check=True, capture_output=True)
        log("made a self-signed certificate in " + args.state)
    return cert, key


class Unit(Handler):
    def value_path(self):
        prefix = "/v1.0/"
        return self.path[len(prefix):] if self.path.startswith(prefix) else None

    def answer(self, path):
        self.reply(200, json.dumps({"data": {"value": values[path]}}), "application/json")

    def do_GET(self):
        if not self.authorized():
            return
        path = self.value_path()
        if path not in values:
            return self.reply(404, json.dumps({"error": "not found"}), "application/json")
        with LOCK:
            self.answer(path)

    def do_PUT(self):
        if not self.authorized():
            return
        path = self.value_path()
        if path not in WRITABLE:
            return self.reply(404 if path not in values else 405, json.dumps({"error": "not writable"}),
                              "application/json")
        value = parse_qs(self.body()).get("value", [""])[0]
        if value not in ("true", "false"):
            return self.reply(400, json.dumps({"error": "value must be true or false"}), "application/json")
        with LOCK:
            values[path] = value == "true"
            self.answer(path)


server = HTTPServer((args.host, 4001), Unit)
server.credentials = "%s:%s" % (args.username, args.password)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(*certificate())
server.socket = context.wrap_socket(server.socket, server_side=True)
serve(server)
