#!/usr/bin/python3
"""Stand-in for a display that speaks the binary protocol of PhilipsDeviceService.

TCP port 5000 on --host. A frame is <size> <monitor id> <group> <command> <data...> <checksum>,
where size counts the whole frame and the checksum is the XOR of all bytes before it; bytes
after a frame's size in the same read are ignored. Answers have group 0x01: power (0x19 get,
0x18 set 0x01 off / 0x02 on), input source (0xAD get, 0xAC set), volume (0x45 get, 0x44 set,
0x41 step 0x01 up / 0x00 down), model (0xA1 0x00) and firmware (0xA1 0x01) texts. A set is
answered with an ACK frame (command 0x00, data 0x06), a bad frame or value with a NACK (0x15).
The display's state is kept in memory and shared by all connections.

Run: /usr/bin/python3 stubs/devices/philips.py --host 127.0.0.4
"""
import threading
from functools import reduce

from common import TCPServer, arguments, binary_connection, serve

args = arguments(__doc__.splitlines()[0], model="SD-55X", firmware="FW 2.104")
# The source codes that getInput reads back.
SOURCES = {0x01, 0x02, 0x03, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F,
           0x10, 0x11, 0x12, 0x13, 0x16, 0x17, 0x18}
LOCK = threading.Lock()
state = {"power": True, "source": 0x0D, "volume": 30}


def xor(data):
    return reduce(lambda a, b: a ^ b, data, 0)


def frame(monitor, command, *data):
    body = bytes([len(data) + 5, monitor, 0x01, command, *data])
    return body + bytes([xor(body)])


def answer(request):
    size = request[0]
    if size < 5 or len(request) < size or xor(request[:size - 1]) != request[size - 1]:
        return frame(1, 0x00, 0x15)
    monitor, command, data = request[1], request[3], request[4:size - 1]
    ack, nack = frame(monitor, 0x00, 0x06), frame(monitor, 0x00, 0x15)
    if command == 0x19:
        return frame(monitor, 0x19, 0x02 if state["power"] else 0x01)
    if command == 0xAD:
        return frame(monitor, 0xAD, state["source"], 0x00, 0x01, 0x00)
    if command == 0x45:
        return frame(monitor, 0x45, state["volume"], state["volume"])
    if command == 0xA1 and data in (b"\x00", b"\x01"):
        return frame(monitor, 0xA1, *(args.model if data == b"\x00" else args.firmware).encode())
    if command == 0x18 and data in (b"\x01", b"\x02"):
        state["power"] = data == b"\x02"
    elif command == 0xAC and data and data[0] in SOURCES:
        state["source"] = data[0]
    elif command == 0x44 and data and data[0] <= 100:
        state["volume"] = data[0]
    elif command == 0x41 and data and data[0] in (0, 1):
        state["volume"] = max(0, min(100, state["volume"] + (1 if data[0] else -1)))
    else:
        return nack
    return ack


serve(TCPServer((args.host, 5000), binary_connection(answer, LOCK)))
