#!/usr/bin/python3
"""Stand-in for a video conferencing unit's HTTP XML interface, as
CiscoVideoConferencingDeviceService uses it.

HTTP port 80 on --host, every request with Basic authentication (--username, --password), else
401. GET /getxml?location=/Status/... answers that part of the status tree wrapped in its
parents, GET /status.xml the whole tree, POST /putxml runs a <Command>: Standby Activate or
Deactivate, Audio Volume Mute, Unmute or Set Level, SystemUnit Boot. Standby State "Off" means
awake. The unit's state is kept in memory.

Run: /usr/bin/python3 stubs/devices/cisco_videoconferencing.py --host 127.0.0.8 --username admin --password secret
"""
import threading
import xml.etree.ElementTree as ElementTree
from urllib.parse import parse_qs, urlparse

from common import Handler, HTTPServer, arguments, serve

args = arguments(__doc__.splitlines()[0], username="admin", password="secret")
last = int(args.host.split(".")[-1])
LOCK = threading.Lock()
status = {"Standby": {"State": "Off"},
          "Audio": {"Volume": "50", "VolumeMute": "Off"},
          "SystemUnit": {"Software": {"Version": "9.15.3"},
                         "Hardware": {"Module": {"SerialNumber": "VC%08d" % last}}},
          "Network": {"Ethernet": {"MacAddress": "02:00:00:00:00:%02X" % last}},
          "Cameras": {"Camera": {"Model": "CAM-60"}}}


def element(name, value):
    node = ElementTree.Element(name)
    if isinstance(value, dict):
        node.extend(element(key, child) for key, child in value.items())
    else:
        node.text = value
    return node


def document(node):
    return '<?xml version="1.0"?>\n' + ElementTree.tostring(node, encoding="unicode")


def location(path):
    """The status below path (e.g. /Status/Audio), wrapped in its parents, or None."""
    names = [name for name in path.split("/") if name]
    if not names or names[0] != "Status":
        return None
    value = status
    for name in names[1:]:
        if not isinstance(value, dict) or name not in value:
            return None
        value = value[name]
    node = element(names[-1], value)
    for name in reversed(names[:-1]):
        parent = ElementTree.Element(name)
        parent.append(node)
        node = parent
    return node


def run(command):
    """Applies a <Command>; returns an error text or None."""
    standby = command.find("Standby")
    volume = command.find("Audio/Volume")
    if standby is not None and len(standby) == 1 and standby[0].tag in ("Activate", "Deactivate"):
        status["Standby"]["State"] = "Standby" if standby[0].tag == "Activate" else "Off"
    elif volume is not None and volume.find("Mute") is not None:
        status["Audio"]["VolumeMute"] = "On"
    elif volume is not None and volume.find("Unmute") is not None:
        status["Audio"]["VolumeMute"] = "Off"
    elif volume is not None and volume.find("Set/Level") is not None:
        level = volume.find("Set/Level").text or ""
        if not level.isdigit() or int(level) > 100:
            return "Level out of range"
        status["Audio"]["Volume"] = str(int(level))
    elif command.findtext("SystemUnit/Boot/Action") == "Restart":
        status["Standby"]["State"] = "Off"
    else:
        return "Unknown command"
    return None


class Unit(Handler):
    def do_GET(self):
        if not self.authorized():
            return
        url = urlparse(self.path)
        with LOCK:
            if url.path == "/status.xml":
                node = location("/Status")
            elif url.path == "/getxml":
                node = location(parse_qs(url.query).get("location", [""])[0])
            else:
                return self.reply(404, "not found")
        if node is None:
            return self.reply(400, document(element("Error", "No match on location")), "text/xml")
        self.reply(200, document(node), "text/xml")

    def do_POST(self):
        if not self.authorized():
            return
        if urlparse(self.path).path != "/putxml":
            return self.reply(404, "not found")
        try:
            command = ElementTree.fromstring(self.body())
        except ElementTree.ParseError:
            command = None
        with LOCK:
            error = "Bad XML" if command is None or command.tag != "Command" else run(command)
        result = ElementTree.Element("Result", status="Error" if error else "OK")
        if error:
            result.text = error
        self.reply(400 if error else 200, document(result), "text/xml")


server = HTTPServer((args.host, 80), Unit)
server.credentials = "%s:%s" % (args.username, args.password)
serve(server)
