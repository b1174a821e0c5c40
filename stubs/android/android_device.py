#!/usr/bin/python3
"""Stand-in for a display or player that runs Android, as the app drives it over the network.

One process serves one loopback address, all ports sharing one device state:
  --bravia   the display's JSON-RPC API on HTTP 80 (/sony/system, audio, avContent, appControl)
             and its simple IP control on TCP 20060;
  --firmware the display's local firmware service on HTTP 20335;
  always     the control app (5544), the signage app (6541) and the connect app (9023, 9020).
With --psk KEY every /sony/ request (and firmware request) without the header X-Auth-PSK: KEY gets
403. The signage app answers only while it runs (after a launch), else 503. The firmware service
downloads the requested file (loopback addresses only) and reboots the display unless dryRun.
After each change the state is written to <state>/state.json and a line is added to the device's
log <state>/logcat (what `logcat -d` prints); <state>/screen.png is what `screencap -p` shows.
"""
import argparse
import ipaddress
import json
import os
import socketserver
import struct
import threading
import time
import urllib.parse
import urllib.request
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# The launcher activity of the signage app that BraviaDeviceService starts with setActiveApp.
SIGNAGE_URI = "com.sony.dtv.com.teos.manage.com.tdmsignage.tdmsignage.MainActivity"
CONNECT_PACKAGE = "com.tdmsignage.teosconnect"
INPUTS = ["extInput:hdmi?port=%d" % i for i in (1, 2, 3, 4)] + [
    "extInput:composite?port=1", "extInput:composite?port=2", "extInput:scart?port=1", "extInput:dsub?port=1"]
IRCC_BUTTONS = {6: "home", 8: "back", 9: "up", 10: "down", 11: "right", 12: "left", 13: "confirm",
                14: "red", 15: "green", 16: "yellow", 17: "blue", 32: "mute", 33: "channel_up", 34: "channel_down"}
CONTROL_BUTTONS = ("up", "down", "left", "right", "enter", "home", "back")


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def signage_state(params):
    """The DeviceState JSON of what the signage app shows, read from the positional launch string
    of SignageAppLaunchParameters. Solutions the string cannot tell apart show as "signage"."""
    f = params.split(";")
    try:
        num = [int(x) if x.lstrip("-").isdigit() else 0 for x in f]
        if len(f) < 44:
            raise ValueError
    except ValueError:
        return {"type": "unknown"}
    saver = None
    if num[28] == 1:
        saver = {"presentation_id": num[31], "is_survey": num[32] == 1, "idle_time": num[29] // 60,
                 "interrupted_by_touch": num[30] == 1, "margin_before_meeting": num[33] // 60,
                 "margin_after_meeting": num[34] // 60}
    pid = num[3]
    if num[43] == 1:
        return {"type": "alarm", "presentation_id": pid}
    if num[39] > 0:
        return {"type": "rooms_status", "template_id": num[35], "device_group_id": num[39],
                "minutes_before_orange": num[40]}
    if num[6] == 1 and num[35] > 0:
        return {"type": "meeting_display", "template_id": num[35], "alert_time_1": num[36],
                "alert_time_2": num[37], "end_behavior": num[38],
                "show_teos_connect_information": num[41] == 1, "screensaver": saver}
    if num[23] > 0:
        return {"type": "wayfinding", "solution_id": num[23], "screensaver": saver}
    if num[24] > 0 or f[25]:
        return {"type": "iptv", "presentation_id": pid, "template": num[24], "channel_url_1": f[25],
                "channel_url_2": f[26], "muted": num[27] == 1}
    if num[6] == 1 and num[7] > 0:
        return {"type": "room_booking", "presentation_id": pid, "calendar_id": num[7], "screensaver": saver}
    if num[6] == 1:
        return {"type": "room_control", "presentation_id": pid, "screensaver": saver}
    return {"type": "signage", "presentation_id": pid, "screensaver": saver}


class Device:
    def __init__(self, host, state_dir, psk):
        octet = int(host.split(".")[-1])
        self.state_dir, self.psk, self.lock = state_dir, psk, threading.RLock()
        self.info = {"product": "TV", "name": "display", "model": "DISPLAY-%d" % octet, "serial": "%07d" % octet,
                     "generation": "5.2.0", "macAddr": "02:00:00:00:01:%02x" % octet, "language": "eng"}
        self.versions = {"signage": "4.2.0", "control": "2.1.0", "connect": "3.0.1"}
        self.s = {"power": True, "volume": 20, "muted": False, "channel": 1, "input": None, "app": None,
                  "app_data": None, "signage": None, "last_button": None, "reboots": 0, "rescue_requests": 0,
                  "teos_url": None, "license": None, "welcome_page": None, "firmware_version": "6.5.1",
                  "firmware_requests": []}
        os.makedirs(state_dir, exist_ok=True)
        open(os.path.join(state_dir, "logcat"), "w").close()  # the log starts empty at each boot
        self.change("device started on %s" % host)

    def change(self, message, tag="device"):
        """Records a change: the log line, state.json and the screen."""
        with self.lock:
            t = time.time()
            line = "%s.%03d %5d %5d I %s: %s\n" % (time.strftime("%m-%d %H:%M:%S", time.localtime(t)),
                                                   int(t * 1000) % 1000, os.getpid(), os.getpid(), tag, message)
            with open(os.path.join(self.state_dir, "logcat"), "a") as log:
                log.write(line)
            tmp = os.path.join(self.state_dir, "state.json.tmp")
            with open(tmp, "w") as out:
                json.dump(self.s, out, indent=1)
            os.replace(tmp, os.path.join(self.state_dir, "state.json"))
            shown = self.s["input"] or (json.dumps(self.s["signage"]) if self.s["signage"] else self.s["app"])
            rgb = (zlib.crc32(str(shown).encode()) & 0xffffff).to_bytes(3, "big") if self.s["power"] else b"\0\0\0"
            with open(tmp, "wb") as out:
                out.write(png(64, 36, rgb))
            os.replace(tmp, os.path.join(self.state_dir, "screen.png"))

    def set_volume(self, value):
        self.s["volume"] = max(0, min(100, value))
        self.change("volume %d" % self.s["volume"])

    def launch(self, uri, data):
        """An app comes to the front: the signage app with its launch string, or another app."""
        self.s.update(app=uri, app_data=data, input=None,
                      signage=signage_state(data or "") if uri == SIGNAGE_URI else None)
        self.change("start %s %s" % (uri, data or ""), "ActivityManager")

    def reboot(self):
        self.s.update(reboots=self.s["reboots"] + 1, app=None, app_data=None, signage=None, input=None, power=True)
        self.change("reboot")

    def press(self, button):
        self.s["last_button"] = button
        if button == "mute":
            self.s["muted"] = not self.s["muted"]
        elif button in ("channel_up", "channel_down"):
            self.s["channel"] = max(1, self.s["channel"] + (1 if button == "channel_up" else -1))
        elif button == "home":
            self.s.update(app=None, app_data=None, signage=None, input=None)
        self.change("button " + button)

    # --- the display's JSON-RPC API -------------------------------------------------------------
    def bravia(self, service, method, params):
        s, p = self.s, (params[0] if params and isinstance(params[0], dict) else {})
        if (service, method) == ("system", "getSystemInformation"):
            return [self.info]
        if (service, method) == ("system", "getPowerStatus"):
            return [{"status": "active" if s["power"] else "standby"}]
        if (service, method) == ("system", "setPowerStatus") and isinstance(p.get("status"), bool):
            s["power"] = p["status"]
            self.change("power " + ("on" if s["power"] else "standby"))
            return []
        if (service, method) == ("system", "requestReboot"):
            self.reboot()
            return []
        if (service, method) == ("audio", "getVolumeInformation"):
            return [[{"target": "speaker", "volume": s["volume"], "mute": s["muted"], "maxVolume": 100, "minVolume": 0}]]
        if (service, method) == ("audio", "setAudioMute") and isinstance(p.get("status"), bool):
            s["muted"] = p["status"]
            self.change("mute %s" % s["muted"])
            return [0]
        if (service, method) == ("audio", "setAudioVolume"):
            v = str(p.get("volume", ""))
            if v.lstrip("+-").isdigit():
                self.set_volume(s["volume"] + int(v) if v[0] in "+-" else int(v))
                return [0]
        if (service, method) == ("avContent", "getPlayingContentInfo"):
            if not s["power"] or not s["input"]:
                return None
            return [{"uri": s["input"], "source": s["input"].split("?")[0], "title": s["input"]}]
        if (service, method) == ("avContent", "getCurrentExternalInputsStatus"):
            return [[{"uri": u, "title": u, "connection": True, "label": "", "icon": "",
                      "status": "true" if u == s["input"] else "false"} for u in INPUTS]]
        if (service, method) == ("avContent", "setPlayContent") and p.get("uri") in INPUTS:
            s["input"] = p["uri"]
            self.change("input " + s["input"])
            return []
        if (service, method) == ("appControl", "setActiveApp") and p.get("uri"):
            self.launch(p["uri"], p.get("data"))
            return []
        raise ValueError(method)

    def simple_ip(self, line):
        """One 24-byte line of the simple IP control; the 24-byte answer."""
        kind, cmd, param = line[2:3], line[3:7], line[7:23]
        if len(line) != 24 or line[:2] != "*S" or line[23] != "\n":
            return "*SA" + "ERRR" + "F" * 16 + "\n"
        if kind == "C" and cmd == "IRCC" and param.isdigit():
            self.press(IRCC_BUTTONS.get(int(param), "ircc %d" % int(param)))
            return "*SAIRCC" + "0" * 16 + "\n"
        if kind == "E" and cmd == "AMUT":
            return "*SAAMUT" + "0" * 15 + ("1" if self.s["muted"] else "0") + "\n"
        return "*SA" + cmd + "F" * 16 + "\n"

    # --- the firmware service ------------------------------------------------------------------
    def fetch_firmware(self, request, dry_run):
        try:
            host = urllib.parse.urlsplit(request["url"]).hostname or ""
            if host != "localhost" and not ipaddress.ip_address(host).is_loopback:
                raise OSError("only loopback addresses are reached from here")
            opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))
            with opener.open(request["url"], timeout=10) as answer:
                size = len(answer.read())
            if size == 0:
                raise OSError("empty firmware file")
            request["state"] = "completed"
        except Exception as error:
            request["state"] = "failed"
            request["error"] = str(error)
        with self.lock:
            self.change("firmware request %d %s" % (request["id"], request["state"]), "firmware")
            if request["state"] == "completed" and not dry_run:
                self.reboot()


def answer(handler, code, body, content_type="application/json"):
    data = body if isinstance(body, bytes) else json.dumps(body).encode()
    handler.send_response(code)
    handler.send_header("Content-Type", content_type)
    handler.send_header("Content-Length", str(len(data)))
    handler.end_headers()
    handler.wfile.write(data)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    device = None

    def log_message(self, fmt, *args):
        print("%s:%d %s" % (self.server.server_address + (fmt % args,)), flush=True)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        dev, port = self.device, self.server.server_address[1]
        with dev.lock:
            if port == 80 and self.path.startswith("/sony/"):
                if dev.psk is not None and self.headers.get("X-Auth-PSK") != dev.psk:
                    return answer(self, 403, {"error": [403, "Forbidden"]})
                rpc = {}
                try:
                    rpc = json.loads(body)
                    result = dev.bravia(self.path[len("/sony/"):], rpc["method"], rpc.get("params"))
                except (ValueError, KeyError, TypeError, AttributeError) as error:
                    return answer(self, 200, {"error": [3, "Illegal Argument %s" % error],
                                              "id": rpc.get("id") if isinstance(rpc, dict) else None})
                if result is None:
                    return answer(self, 200, {"error": [7, "Illegal State"], "id": rpc.get("id")})
                return answer(self, 200, {"result": result, "id": rpc.get("id")})
            if port == 20335 and self.path == "/firmware/api/v1/requests":
                if dev.psk is not None and self.headers.get("X-Auth-PSK") != dev.psk:
                    return answer(self, 403, {"error": "bad pre-shared key"})
                try:
                    order = json.loads(body)
                    url = order["url"]
                    path = urllib.parse.urlsplit(url).path
                except (ValueError, KeyError, TypeError, AttributeError):
                    return answer(self, 400, {"error": "url missing"})
                request = {"id": len(dev.s["firmware_requests"]) + 1, "state": "downloading", "url": url,
                           "fileName": os.path.basename(path), "dryRun": order.get("dryRun", 0)}
                dev.s["firmware_requests"].append(request)
                dev.change("firmware request %d for %s" % (request["id"], url), "firmware")
                threading.Thread(target=dev.fetch_firmware, args=(request, bool(request["dryRun"])),
                                 daemon=True).start()
                return answer(self, 200, {"id": request["id"]})
        answer(self, 404, {"error": "not found"})

    def do_GET(self):
        dev, port = self.device, self.server.server_address[1]
        s = dev.s
        path, _, query = self.path.partition("?")
        parts = path.strip("/").split("/")
        ok = {"result": True, "message": "OK"}
        with dev.lock:
            if port == 20335 and path == "/firmware/api/v1/information":
                return answer(self, 200, {"version": s["firmware_version"]})
            if port == 20335 and path == "/firmware/api/v1/requests":
                return answer(self, 200, [{k: r[k] for k in ("id", "state", "fileName", "dryRun")}
                                          for r in s["firmware_requests"]])
            if port == 5544:  # the control app
                if path == "/power/state":
                    return answer(self, 200, {"result": True, "message": "true" if s["power"] else "false"})
                if path in ("/power/on", "/power/off"):
                    s["power"] = path == "/power/on"
                    dev.change("power " + ("on" if s["power"] else "off"), "control")
                    return answer(self, 200, ok)
                if parts[:2] == ["volume", "set"] and len(parts) == 3 and parts[2].isdigit():
                    dev.set_volume(int(parts[2]))
                    return answer(self, 200, ok)
                if path in ("/volume/up", "/volume/down"):
                    dev.set_volume(s["volume"] + (1 if path == "/volume/up" else -1))
                    return answer(self, 200, ok)
                if path == "/volume/togglemute":
                    dev.press("mute")
                    return answer(self, 200, ok)
                if parts[0] == "button" and len(parts) == 2 and parts[1] in CONTROL_BUTTONS:
                    dev.press(parts[1])
                    return answer(self, 200, ok)
                if path == "/reboot":
                    dev.reboot()
                    return answer(self, 200, ok)
                if path == "/system/info":
                    return answer(self, 200, {"model": dev.info["model"], "serial": dev.info["serial"],
                                              "AppVersion": dev.versions["control"]})
                if path == "/app/start" and query.startswith("params="):
                    dev.launch(SIGNAGE_URI, urllib.parse.unquote(query[len("params="):]))
                    return answer(self, 200, ok)
                if path == "/cloudcontrol/startdelayed":
                    s["rescue_requests"] += 1
                    dev.change("restart of com.ixveza.cloudcontrol requested", "control")
                    return answer(self, 200, {"result": True})
            if port == 6541:  # the signage app answers only while it runs
                if s["signage"] is None:
                    return answer(self, 503, {"error": "signage app not running"})
                if path == "/stopapp":
                    s.update(app=None, app_data=None, signage=None)
                    dev.change("signage app stopped", "signage")
                    return answer(self, 200, {"result": True})
                if path == "/getstatus":
                    return answer(self, 200, {"AppVersion": dev.versions["signage"], "state": s["signage"]["type"]})
                if path == "/state":
                    return answer(self, 200, s["signage"])
                if path == "/startiptv":
                    q = dict(urllib.parse.parse_qsl(query, keep_blank_values=True))
                    try:
                        s["signage"] = {"type": "iptv", "presentation_id": int(q["presentationId"]),
                                        "template": int(q["template"]), "channel_url_1": q["url1"],
                                        "channel_url_2": q["url2"], "muted": q["muted"] == "true"}
                    except (KeyError, ValueError):
                        return answer(self, 400, {"result": False})
                    dev.change("iptv " + query, "signage")
                    return answer(self, 200, {"result": True})
            if port == 9023:  # the connect app
                if path == "/appversion":
                    return answer(self, 200, {"result": True, "message": dev.versions["connect"]})
                if path == "/getnumberofactivecasts":
                    return answer(self, 200, {"result": True, "message": "0"})
                if path == "/isappinforeground":
                    return answer(self, 200, {"result": True,
                                              "message": (s["app"] or "").startswith(CONNECT_PACKAGE)})
                if path == "/setteosurl" and query.startswith("url="):
                    s["teos_url"] = urllib.parse.unquote(query[4:])
                    dev.change("server url " + s["teos_url"], "connect")
                    return answer(self, 200, ok)
            if port == 9020:  # the connect app's licence port
                return self.connect_licence(parts)
        answer(self, 404, {"result": False, "message": "not found"})

    def connect_licence(self, parts):
        """Records the licence and welcome page settings; a malformed request gets status "ERROR".
        The digest is kept, not checked: there is no key here to check it with."""
        dev, s = self.device, self.device.s
        if parts == ["revokelicense"]:
            had = s["license"] is not None
            s["license"] = None
            dev.change("licence revoked", "connect")
            return answer(self, 200, {"result": "revoked" if had else "no licence", "status": "OK"})
        if parts[0] == "setWelcomePage" and len(parts) == 5 and all(parts[1:4]) and parts[4] in ("0", "1"):
            s["welcome_page"] = {"device_group": parts[1], "id": parts[2],
                                 "unique_id": urllib.parse.unquote_plus(parts[3]), "enabled": parts[4] == "1"}
            dev.change("welcome page %s" % s["welcome_page"], "connect")
            return answer(self, 200, {"result": "welcome page %s" % ("on" if parts[4] == "1" else "off"),
                                      "status": "OK"})
        if parts[0] == "pushlicensev2" and len(parts) == 5 and all(parts[1:4]) and parts[4].isdigit():
            s["license"] = {"data": parts[1], "digest": parts[2], "key_id": urllib.parse.unquote(parts[3]),
                            "version": int(parts[4])}
            dev.change("licence stored, key %s" % s["license"]["key_id"], "connect")
            return answer(self, 200, {"result": "licence stored", "status": "OK"})
        if parts[0] in ("setWelcomePage", "pushlicensev2"):
            return answer(self, 200, {"result": "bad request", "status": "ERROR"})
        return answer(self, 404, {"result": "not found", "status": "ERROR"})


class SimpleIp(socketserver.StreamRequestHandler):
    def handle(self):
        while True:
            line = self.rfile.read(24)
            if not line:
                return
            with Handler.device.lock:
                reply = Handler.device.simple_ip(line.decode("ascii", "replace"))
            self.wfile.write(reply.encode("ascii"))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", required=True)
    parser.add_argument("--state", required=True, help="state folder")
    parser.add_argument("--bravia", action="store_true")
    parser.add_argument("--firmware", action="store_true")
    parser.add_argument("--psk")
    args = parser.parse_args()
    Handler.device = Device(args.host, args.state, args.psk)
    ports = [5544, 6541, 9023, 9020] + ([80] if args.bravia else []) + ([20335] if args.firmware else [])
    servers = [ThreadingHTTPServer((args.host, port), Handler) for port in ports]
    if args.bravia:
        socketserver.ThreadingTCPServer.allow_reuse_address = True
        servers.append(socketserver.ThreadingTCPServer((args.host, 20060), SimpleIp))
    for server in servers:
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("listening on %s ports %s" % (args.host, ports + ([20060] if args.bravia else [])), flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
