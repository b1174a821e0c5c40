#!/usr/bin/python3
"""Stand-in for a display that speaks the MDC frames of SamsungDeviceService.

TCP port 1515 on --host. A request is 0xAA <command> <id> <length> <data...> <checksum>, the
checksum being the low byte of the sum of all bytes after 0xAA. The answer is 0xAA 0xFF <id>
<length> 'A' <command> <values...> <checksum> (ACK), or with 'N' and an error code (NAK) for a bad
frame, command or value. Commands: 0x11 power (get; set 0 off, 1 on, 2 reboot), 0x12 volume,
0x13 mute, 0x14 input source (get and set), 0x0B serial number, 0x8A model name, 0x62 volume
step (0 up, 1 down), 0x61 channel step (0 up, 1 down), 0xB0 remote key (mute, volume and channel
keys act). The display's state is kept in memory and shared by all connections.

Run: /usr/bin/python3 stubs/devices/samsung.py --host 127.0.0.10
"""
import threading

from common import TCPServer, arguments, binary_connection, serve

args = arguments(__doc__.splitlines()[0], model="MD-55C")
SERIAL = "0AHX3CNM5%011d" % int(args.host.split(".")[-1])
# The source codes that getInput reads back.
SOURCES = {0x00, 0x04, 0x08, 0x0C, 0x0D, 0x14, 0x18, 0x21, 0x23, 0x31, 0x33}
LOCK = threading.Lock()
state = {"power": 1, "volume": 20, "mute": 0, "source": 0x21, "channel": 1}


def frame(device, kind, command, *values):
    body = bytes([0xFF, device, len(values) + 2, kind, command, *values])
    return b"\xAA" + body + bytes([sum(body) & 0xFF])


def step(name, up, low, high):
    state[name] = max(low, min(high, state[name] + (1 if up else -1)))


def act(command, data):
    """Applies a set command; returns the values to acknowledge, or None for a bad value."""
    value = data[0]
    if command == 0x11 and value in (0, 1, 2):
        state["power"] = 0 if value == 0 else 1
    elif command == 0x12 and value <= 100:
        state["volume"] = value
    elif command == 0x13 and value in (0, 1):
        state["mute"] = value
    elif command == 0x14 and value in SOURCES:
        state["source"] = value
    elif command == 0x62 and value in (0, 1):
        step("volume", value == 0, 0, 100)
        return [state["volume"]]
    elif command == 0x61 and value in (0, 1):
        step("channel", value == 0, 1, 999)
        return [0]
    elif command == 0xB0:
        if value == 0x0F:
            state["mute"] ^= 1
        elif value in (0x07, 0x0B):
            step("volume", value == 0x07, 0, 100)
        elif value in (0x12, 0x10):
            step("channel", value == 0x12, 1, 999)
        return [value]
    else:
        return None
    return [value]


def answer(request):
    if len(request) < 5 or request[0] != 0xAA or len(request) < 5 + request[3]:
        return frame(0xFF, 0x4E, 0x00, 0x00)
    command, device, length = request[1], request[2], request[3]
    if sum(request[1:4 + length]) & 0xFF != request[4 + length]:
        return frame(device, 0x4E, command, 0x00)
    data = request[4:4 + length]
    getters = {0x11: lambda: [state["power"]], 0x12: lambda: [state["volume"]],
               0x13: lambda: [state["mute"]], 0x14: lambda: [state["source"]],
               0x0B: lambda: SERIAL.encode(), 0x8A: lambda: args.model.encode()}
    if length == 0 and command in getters:
        return frame(device, 0x41, command, *getters[command]())
    values = act(command, data) if length == 1 else None
    if values is None:
        return frame(device, 0x4E, command, 0x01)
    return frame(device, 0x41, command, *values)


serve(TCPServer((args.host, 1515), binary_connection(answer, LOCK)))
