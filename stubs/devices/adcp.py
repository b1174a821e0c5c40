#!/usr/bin/python3
"""Stand-in for a projector that speaks ADCP, as ADCPDeviceService talks to it.

TCP port 53595 on --host. On connect the projector sends "NOKEY\r\n", or with --password an
8-character random string; the client then answers with the lowercase hex SHA-256 of that string
plus the password, and the projector says "ok" (or "err_auth" and closes). Then one command per
line ending "\r\n", each answered by one line: "ok", a value, or an error word ("err_cmd" unknown
command, "err_val" bad value, "err_inactive" not while in standby). Values are JSON: quoted
strings, and for "timer ?" an array of objects whose "light_src" values are the lamp hours.
Commands: power "on"|"off", power_status ?, input "<name>", input ?, timer ?, modelname ?,
serialnum ?, mac_address ?, version ?.
The projector's state is kept in memory and shared by all connections.

Run: /usr/bin/python3 stubs/devices/adcp.py --host 127.0.0.7 [--password secret]
"""
import hashlib
import json
import secrets
import socketserver
import threading

from common import TCPServer, arguments, log, serve

args = arguments(__doc__.splitlines()[0], password="", model="PRJ-ADCP", version="1.20")
last = int(args.host.split(".")[-1])
INFORMATION = {"modelname": args.model, "serialnum": "%07d" % (7000000 + last),
               "mac_address": "02:00:00:00:00:%02x" % last, "version": args.version}
INPUTS = {"hdmi1", "hdmi2", "video1", "svideo1", "rgb1", "dvi1"}
LOCK = threading.Lock()
state = {"power_status": "on", "input": "hdmi1", "lamp_hours": 2100}


def answer(line):
    command, _, parameter = line.partition(" ")
    if parameter == "?":
        if command in INFORMATION:
            return json.dumps(INFORMATION[command])
        if command in ("power_status", "input"):
            return json.dumps(state[command])
        if command == "timer":
            return json.dumps([{"light_src": state["lamp_hours"]}])
        return "err_cmd"
    if command not in ("power", "input"):
        return "err_cmd"
    try:
        value = json.loads(parameter)
    except ValueError:
        return "err_val"
    if command == "power":
        if value not in ("on", "off"):
            return "err_val"
        state["power_status"] = "on" if value == "on" else "standby"
        return "ok"
    if value not in INPUTS:
        return "err_val"
    if state["power_status"] != "on":
        return "err_inactive"
    state["input"] = value
    return "ok"


class Connection(socketserver.StreamRequestHandler):
    def send(self, text):
        self.wfile.write((text + "\r\n").encode("ascii"))

    def handle(self):
        if args.password:
            random = secrets.token_hex(4)
            self.send(random)
            digest = hashlib.sha256((random + args.password).encode("utf-8")).hexdigest()
            if self.rfile.readline().decode("ascii", "replace").strip() != digest:
                log("authentication refused")
                self.send("err_auth")
                return
            self.send("ok")
        else:
            self.send("NOKEY")
        for line in self.rfile:
            line = line.decode("ascii", "replace").strip()
            with LOCK:
                reply = answer(line)
            log("%r -> %r" % (line, reply))
            self.send(reply)


serve(TCPServer((args.host, 53595), Connection))
