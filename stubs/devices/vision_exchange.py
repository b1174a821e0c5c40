#!/usr/bin/python3
"""Stand-in for a media player, as VisionExchangeDeviceService talks to it.

HTTP port 5544 on --host: GET /power/off switches it off, GET /reboot restarts it; while off it
answers 503. UDP port 9 on --host takes the Wake-on-LAN magic packet (6 bytes 0xFF, then --mac 16
times), which switches it on. The app reads the power from whether the host answers a ping, so
while off an nftables rule (Debian's nftables; table "ip cloudcontrol_player_<host>") drops
ping requests to --host; it is removed when the player switches on or the stand-in stops.

Run: /usr/bin/python3 stubs/devices/vision_exchange.py --host 127.0.0.9 --mac 02:00:00:00:00:09
"""
import atexit
import socketserver
import subprocess
import threading

from common import Handler, HTTPServer, arguments, log, serve

args = arguments(__doc__.splitlines()[0], mac="02:00:00:00:00:09")
TABLE = "cloudcontrol_player_" + args.host.replace(".", "_")
MAGIC = b"\xff" * 6 + bytes.fromhex(args.mac.replace(":", "").replace("-", "")) * 16
LOCK = threading.Lock()
state = {"power": True, "reboots": 0}


def nft(*command):
    """Runs nft; returns its error text, or "" when it succeeded."""
    try:
        result = subprocess.run(["nft", *command], capture_output=True, text=True)
    except OSError as error:
        return str(error)
    return result.stderr.strip() if result.returncode else ""


def set_power(on):
    state["power"] = on
    nft("delete", "table", "ip", TABLE)
    if not on:
        error = nft("add table ip {0}; add chain ip {0} input {{ type filter hook input priority 0; }};"
                    " add rule ip {0} input ip daddr {1} icmp type echo-request drop".format(TABLE, args.host))
        if error:
            log("nft failed, the player stays reachable: " + error)
    log("power " + ("on" if on else "off"))


class Player(Handler):
    def do_GET(self):
        with LOCK:
            if not state["power"]:
                return self.reply(503, "off")
            if self.path == "/power/off":
                set_power(False)
            elif self.path == "/reboot":
                state["reboots"] += 1
            else:
                return self.reply(404, "not found")
        self.reply(200, "OK")


class WakeOnLan(socketserver.BaseRequestHandler):
    def handle(self):
        packet = self.request[0]
        if MAGIC in packet:
            with LOCK:
                set_power(True)
        else:
            log("ignored a packet that is not this player's magic packet")


set_power(True)
atexit.register(nft, "delete", "table", "ip", TABLE)
serve(HTTPServer((args.host, 5544), Player), socketserver.UDPServer((args.host, 9), WakeOnLan))
