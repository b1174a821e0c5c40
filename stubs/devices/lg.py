#!/usr/bin/python3
"""Stand-in for a display's SNMP agent, as LGDeviceService (through UDPSNMPClient) uses it.

SNMP v2c on UDP port 161 of --host, community "lgecommer" (others get no answer). The messages
are decoded and encoded by Debian's python3-pysnmp4. Objects under .1.3.6.1.4.1.7824.300.3, all
octet strings: .2.0 input code (read only, e.g. "A0" HDMI 1), .4.0 power ("00" on, "01" off),
.5.0 mute ("00" muted, "01" not), .6.0 volume (hex, "00" to "64"), .23.0 remote key (write;
input keys CE, CC, E9, DA, 6A switch the input, 02/03 step the volume, 09 toggles mute, 00/01
step the channel). A bad value is answered wrongValue, a write to another object notWritable.
The display's state is kept in memory.

Run: /usr/bin/python3 stubs/devices/lg.py --host 127.0.0.6
"""
import socketserver

from pyasn1.codec.ber import decoder, encoder
from pysnmp.proto import api, rfc1905

from common import arguments, log, serve

args = arguments(__doc__.splitlines()[0], community="lgecommer")
V2C = api.protoModules[api.protoVersion2c]
BASE = "1.3.6.1.4.1.7824.300.3."
INPUT, POWER, MUTE, VOLUME, KEY = (BASE + n for n in ("2.0", "4.0", "5.0", "6.0", "23.0"))
INPUT_KEYS = {"CE": "A0", "CC": "A1", "E9": "A2", "DA": "A3", "6A": "20"}
state = {INPUT: "A0", POWER: "00", MUTE: "01", VOLUME: "1E", KEY: "", "channel": 1}


def step_volume(difference):
    state[VOLUME] = "%02X" % max(0, min(100, int(state[VOLUME], 16) + difference))


def set_value(oid, value):
    """Applies a set; returns None or the SNMP error name."""
    if oid in (POWER, MUTE):
        if value not in ("00", "01"):
            return "wrongValue"
        state[oid] = value
    elif oid == VOLUME:
        try:
            level = int(value, 16)
        except ValueError:
            return "wrongValue"
        if not 0 <= level <= 100:
            return "wrongValue"
        state[VOLUME] = "%02X" % level
    elif oid == KEY:
        value = value.upper()
        if value in INPUT_KEYS:
            state[INPUT] = INPUT_KEYS[value]
        elif value in ("02", "03"):
            step_volume(1 if value == "02" else -1)
        elif value == "09":
            state[MUTE] = "01" if state[MUTE] == "00" else "00"
        elif value in ("00", "01"):
            state["channel"] = max(1, state["channel"] + (1 if value == "00" else -1))
        state[KEY] = value
    else:
        return "notWritable"
    return None


class Agent(socketserver.BaseRequestHandler):
    def handle(self):
        data, sock = self.request
        message, _ = decoder.decode(data, asn1Spec=V2C.Message())
        if str(V2C.apiMessage.getCommunity(message)) != args.community:
            log("wrong community, no answer")
            return
        request = V2C.apiMessage.getPDU(message)
        response_message = V2C.apiMessage.getResponse(message)
        response = V2C.apiMessage.getPDU(response_message)
        bindings = V2C.apiPDU.getVarBinds(request)
        answers = []
        if request.isSameTypeWith(V2C.GetRequestPDU()):
            for oid, _ in bindings:
                value = state.get(str(oid))
                answers.append((oid, V2C.OctetString(value) if value is not None
                                else rfc1905.noSuchObject))
        elif request.isSameTypeWith(V2C.SetRequestPDU()):
            answers = bindings
            for index, (oid, value) in enumerate(bindings, 1):
                error = set_value(str(oid), value.prettyPrint())
                if error:
                    V2C.apiPDU.setErrorStatus(response, error)
                    V2C.apiPDU.setErrorIndex(response, index)
                    break
        else:
            answers = bindings
            V2C.apiPDU.setErrorStatus(response, "genErr")
        V2C.apiPDU.setVarBinds(response, answers)
        log("%s %s -> %s" % (request.__class__.__name__,
                             [(str(o), v.prettyPrint()) for o, v in bindings],
                             [(str(o), v.prettyPrint()) for o, v in answers]))
        sock.sendto(encoder.encode(response_message), self.client_address)


serve(socketserver.UDPServer((args.host, 161), Agent))
