#!/usr/bin/python3
"""Stand-in for the light bridge that PhilipsHueService calls.

HTTP port 80 on --host. For the one known --username: GET /api/<username>/config (modelid,
swversion, mac, bridgeid, ...), GET /api/<username>/lights, and PUT
/api/<username>/lights/<n>/state[/] with a JSON object of on (boolean), bri (1 to 254) and xy
(two numbers from 0 to 1), answered with a list of success or error entries. Any other username
gets [{"error": {"type": 1, ..., "description": "unauthorized user"}}]. Lights 1 and 2 exist;
their state is kept in memory.

Run: /usr/bin/python3 stubs/devices/philips_hue.py --host 127.0.0.15 --username cloudcontrol
"""
import json
import re
import threading

from common import Handler, HTTPServer, arguments, serve

args = arguments(__doc__.splitlines()[0], username="cloudcontrol")
last = int(args.host.split(".")[-1])
LOCK = threading.Lock()
CONFIG = {"name": "Bridge", "modelid": "BRIDGE-1", "swversion": "1.0.0",
          "mac": "02:00:00:00:02:%02x" % last, "bridgeid": "020000FFFE0002%02X" % last,
          "ipaddress": args.host}
lights = {str(n): {"name": "Light %d" % n, "type": "Extended color light",
                   "state": {"on": False, "bri": 254, "xy": [0.3127, 0.329], "reachable": True}}
          for n in (1, 2)}


def error(kind, address, description):
    return {"error": {"type": kind, "address": address, "description": description}}


def valid(key, value):
    if key == "on":
        return isinstance(value, bool)
    if key == "bri":
        return type(value) is int and 1 <= value <= 254
    if key == "xy":
        return (isinstance(value, list) and len(value) == 2
                and all(type(v) in (int, float) and 0 <= v <= 1 for v in value))
    return False


class Bridge(Handler):
    def route(self):
        """(username matches, rest of the path) for /api/<username>/..., else (None, None)."""
        match = re.fullmatch(r"/api/([^/]+)(/.*)?", self.path)
        if not match:
            return None, None
        return match.group(1) == args.username, (match.group(2) or "/").rstrip("/")

    def answer(self, value, code=200):
        self.reply(code, json.dumps(value), "application/json")

    def do_GET(self):
        known, rest = self.route()
        if known is None:
            return self.answer([error(4, self.path, "method, GET, not available")], 404)
        if not known:
            return self.answer([error(1, "/", "unauthorized user")])
        with LOCK:
            if rest == "/config":
                return self.answer(CONFIG)
            if rest == "/lights":
                return self.answer(lights)
            if rest.startswith("/lights/") and rest[8:] in lights:
                return self.answer(lights[rest[8:]])
        self.answer([error(3, rest, "resource, %s, not available" % rest)])

    def do_PUT(self):
        known, rest = self.route()
        if not known:
            return self.answer([error(1, "/", "unauthorized user")])
        match = re.fullmatch(r"/lights/([^/]+)/state", rest or "")
        if not match or match.group(1) not in lights:
            return self.answer([error(3, rest, "resource, %s, not available" % rest)])
        try:
            changes = json.loads(self.body())
        except ValueError:
            return self.answer([error(2, rest, "body contains invalid json")])
        if not isinstance(changes, dict):
            return self.answer([error(2, rest, "body contains invalid json")])
        results = []
        with LOCK:
            state = lights[match.group(1)]["state"]
            for key, value in changes.items():
                address = "%s/%s" % (rest, key)
                if valid(key, value):
                    state[key] = value
                    results.append({"success": {address: value}})
                else:
                    results.append(error(7, address, "invalid value, %s, for parameter, %s" % (value, key)))
        self.answer(results)


serve(HTTPServer((args.host, 80), Bridge))
