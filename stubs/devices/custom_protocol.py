#!/usr/bin/python3
"""Stand-in for a device that the example custom protocol (id 1 in stubs/manage/devices.json)
controls through CustomProtocolDeviceService's HTTP and TCP actions. One state serves both.

HTTP port 80 on --host:
  GET /api/status               -> {"power": "on"|"off", "volume": n, "muted": bool, "input": name}
  POST /api/power  body on|off  -> power=on|off
  PUT /api/volume  body 0..100  -> two lines: OK, VOLUME=<three digits>
  POST /api/mute   body true|false -> <response><muted>true|false</muted></response>
  POST /api/input  body hdmi1..hdmi4|av1|av2 -> {"input": name}
TCP port 7000 on --host, one request per connection, answered then closed:
  text lines ending "\r\n": POWER ON|OFF -> "OK\r\nPOWER=ON|OFF\r\n"; VOLUME UP|DOWN -> "OK
  VOLUME=<n>\r\n"; MUTE ON|OFF -> "OK MUTE=ON|OFF\r\n"; INPUT <name> -> "OK INPUT=<NAME>\r\n";
  REBOOT -> "OK REBOOT\r\n"; anything else "ERR <reason>\r\n";
  binary frames 0x02 <command> '?' 0x03: 'V' volume -> 0x02 'V' <16-bit big-endian> 0x03,
  'P' power -> 0x02 'P' <0|1> 0x03.
Bad values get HTTP 400 or "ERR".

Run: /usr/bin/python3 stubs/devices/custom_protocol.py --host 127.0.0.12
"""
import json
import socketserver
import threading

from common import Handler, HTTPServer, TCPServer, arguments, log, serve

args = arguments(__doc__.splitlines()[0])
INPUTS = {"hdmi1", "hdmi2", "hdmi3", "hdmi4", "av1", "av2"}
LOCK = threading.Lock()
state = {"power": "on", "volume": 25, "muted": False, "input": "hdmi1"}


def set_volume(volume):
    state["volume"] = max(0, min(100, volume))


class Web(Handler):
    def do_GET(self):
        if self.path != "/api/status":
            return self.reply(404, "not found")
        with LOCK:
            self.reply(200, json.dumps(state), "application/json")

    def do_PUT(self):
        self.do_POST()

    def do_POST(self):
        value = self.body().strip()
        with LOCK:
            if self.path == "/api/power" and value in ("on", "off"):
                state["power"] = value
                return self.reply(200, "power=" + value)
            if self.path == "/api/volume" and value.isdigit() and int(value) <= 100:
                set_volume(int(value))
                return self.reply(200, "OK\nVOLUME=%03d\n" % state["volume"])
            if self.path == "/api/mute" and value in ("true", "false"):
                state["muted"] = value == "true"
                return self.reply(200, "<response><muted>%s</muted></response>" % value, "text/xml")
            if self.path == "/api/input" and value in INPUTS:
                state["input"] = value
                return self.reply(200, json.dumps({"input": value}), "application/json")
        self.reply(404 if self.path not in ("/api/power", "/api/volume", "/api/mute", "/api/input")
                   else 400, "bad request")


def text_answer(line):
    words = line.upper().split()
    if words == ["REBOOT"]:
        return "OK REBOOT"
    if len(words) != 2:
        return "ERR unknown command"
    command, value = words
    if command == "POWER" and value in ("ON", "OFF"):
        state["power"] = value.lower()
        return "OK\r\nPOWER=" + value
    if command == "VOLUME" and value in ("UP", "DOWN"):
        set_volume(state["volume"] + (1 if value == "UP" else -1))
        return "OK VOLUME=%d" % state["volume"]
    if command == "MUTE" and value in ("ON", "OFF"):
        state["muted"] = value == "ON"
        return "OK MUTE=" + value
    if command == "INPUT" and value.lower() in INPUTS:
        state["input"] = value.lower()
        return "OK INPUT=" + value
    return "ERR bad command or value"


def binary_answer(frame):
    if frame == b"\x02V?\x03":
        return b"\x02V" + state["volume"].to_bytes(2, "big") + b"\x03"
    if frame == b"\x02P?\x03":
        return b"\x02P" + bytes([state["power"] == "on"]) + b"\x03"
    return b"\x15"


class Line(socketserver.BaseRequestHandler):
    def handle(self):
        request = b""
        while not (request.endswith(b"\n") or request.startswith(b"\x02") and request.endswith(b"\x03")):
            data = self.request.recv(1024)
            if not data:
                return
            request += data
        with LOCK:
            if request.startswith(b"\x02"):
                reply = binary_answer(request)
            else:
                reply = (text_answer(request.decode("ascii", "replace")) + "\r\n").encode("ascii")
        log("tcp %r -> %r" % (request, reply))
        self.request.sendall(reply)


serve(HTTPServer((args.host, 80), Web), TCPServer((args.host, 7000), Line))
