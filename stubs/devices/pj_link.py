#!/usr/bin/python3
"""Stand-in for a projector that speaks PJLink, as PJLinkDeviceService talks to it.

TCP port 4352 on --host. Each connection is greeted "PJLINK 0\r", or "PJLINK 1 <8 random
characters>\r" when started with --password; then every command must begin with the MD5 of
those characters plus the password (32 hex digits, either case), or it is answered "PJLINK ERRA\r".
Commands end with "\r" and are answered "%<class><command>=<result>\r": POWR, INPT, AVMT (set
and "?"), LAMP ? (hours and on/off), INF1 ?, INF2 ?, and of class 2 SNUM ? and SRCH (answered
"%2ACKN=<MAC address>"). ERR1 unknown command, ERR2 bad parameter, ERR3 not while in standby.
The projector's state is kept in memory and shared by all connections.

Run: /usr/bin/python3 stubs/devices/pj_link.py --host 127.0.0.5 [--password secret]
"""
import hashlib
import secrets
import socketserver
import threading

from common import TCPServer, arguments, log, serve

args = arguments(__doc__.splitlines()[0], password="", maker="Projector maker", model="PJ-100")
last = int(args.host.split(".")[-1])
SERIAL = "PJ%06d" % last
MAC = "02:00:00:00:00:%02x" % last
INPUTS = {"11", "12", "21", "22", "31", "32", "33", "34", "35"}
LOCK = threading.Lock()
state = {"power": True, "input": "32", "video_mute": False, "audio_mute": False, "lamp_hours": 1500}


def mute_code():
    return {(True, True): "31", (False, True): "21", (True, False): "11"}.get(
        (state["video_mute"], state["audio_mute"]), "30")


def answer(line):
    if len(line) < 6 or line[0] != "%":
        return "%1ERR1"
    cls, command, parameter = line[1], line[2:6], line[7:]
    head = "%%%s%s=" % (cls, command)
    if (cls, command) == ("2", "SRCH"):
        return "%2ACKN=" + MAC
    if (cls, command) == ("2", "SNUM") and parameter == "?":
        return head + SERIAL
    if cls != "1":
        return head + "ERR1"
    if command == "POWR":
        if parameter == "?":
            return head + ("1" if state["power"] else "0")
        if parameter not in ("0", "1"):
            return head + "ERR2"
        state["power"] = parameter == "1"
        return head + "OK"
    if command == "LAMP" and parameter == "?":
        return head + "%d %d" % (state["lamp_hours"], state["power"])
    if command in ("INF1", "INF2") and parameter == "?":
        return head + (args.maker if command == "INF1" else args.model)
    if command not in ("INPT", "AVMT"):
        return head + "ERR1"
    if not state["power"]:
        return head + "ERR3"
    if command == "INPT":
        if parameter == "?":
            return head + state["input"]
        if parameter not in INPUTS:
            return head + "ERR2"
        state["input"] = parameter
        return head + "OK"
    if parameter == "?":
        return head + mute_code()
    if len(parameter) != 2 or parameter[0] not in "123" or parameter[1] not in "01":
        return head + "ERR2"
    if parameter[0] in "13":
        state["video_mute"] = parameter[1] == "1"
    if parameter[0] in "23":
        state["audio_mute"] = parameter[1] == "1"
    return head + "OK"


class Connection(socketserver.BaseRequestHandler):
    def handle(self):
        key = ""
        if args.password:
            random = secrets.token_hex(4)
            key = hashlib.md5((random + args.password).encode("utf-8")).hexdigest()
            self.request.sendall(("PJLINK 1 %s\r" % random).encode("ascii"))
        else:
            self.request.sendall(b"PJLINK 0\r")
        pending = b""
        while True:
            data = self.request.recv(1024)
            if not data:
                return
            pending += data
            while b"\r" in pending:
                line, pending = pending.split(b"\r", 1)
                line = line.decode("ascii", "replace")
                if line[:len(key)].lower() != key:
                    reply = "PJLINK ERRA"
                else:
                    with LOCK:
                        reply = answer(line[len(key):])
                log("%r -> %r" % (line, reply))
                self.request.sendall((reply + "\r").encode("ascii"))


serve(TCPServer((args.host, 4352), Connection))
