#!/usr/bin/python3
"""Stand-in for the display's adbd: the ADB transport over TCP (port 5555) for the app's own device.

Messages are a 24-byte header (command, arg0, arg1, payload length, payload byte sum, command ^
0xffffffff) and the payload. After CNXN the device sends an AUTH token; a signature made with a key
listed in <state>/adb_keys is checked (RSA, PKCS#1 v1.5 with SHA-1 DigestInfo over the token) and
accepted; a new public key is accepted and added to adb_keys, as when the user taps "allow".
OPEN "shell:<command>" runs the command with /bin/sh, stubs/bin first on PATH and
CLOUDCONTROL_DEVICE_STATE set to the state folder; its output comes back in WRTE messages, then CLSE.
"""
import argparse
import base64
import os
import select
import socket
import socket
import socketserver
import struct
import subprocess
import threading
import time

CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = (struct.unpack("<I", n)[0] for n in (b"CNXN", b"AUTH", b"OPEN", b"OKAY", b"CLSE", b"WRTE"))
VERSION, MAXDATA = 0x01000000, 4096
SHA1_DIGEST_INFO = bytes.fromhex("3021300906052b0e03021a05000414")
BIN = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "bin")


def message(command, arg0, arg1, data=b""):
    return struct.pack("<6I", command, arg0, arg1, len(data), sum(data) & 0xffffffff, command ^ 0xffffffff) + data


def parse_key(text):
    """(n, e) of a public key in the Android format: word count, n0inv, n and rr little-endian, e."""
    raw = base64.b64decode(text.split()[0])
    words = struct.unpack_from("<I", raw)[0]
    n = int.from_bytes(raw[8:8 + 4 * words], "little")
    return n, struct.unpack_from("<I", raw, 8 + 8 * words)[0]


def verify(key, token, signature):
    n, e = key
    size = (n.bit_length() + 7) // 8
    padded = b"\0\1" + b"\xff" * (size - 3 - len(SHA1_DIGEST_INFO) - len(token)) + b"\0" + SHA1_DIGEST_INFO + token
    return pow(int.from_bytes(signature, "big"), e, n) == int.from_bytes(padded, "big")


class Stream:
    def __init__(self, remote):
        self.remote, self.ready, self.closed, self.process = remote, threading.Event(), False, None


class Connection(socketserver.BaseRequestHandler):
    state = None

    def log(self, text):
        t = time.time()
        with open(os.path.join(self.state, "logcat"), "a") as log:
            log.write("%s.%03d %5d %5d I adbd: %s\n" % (time.strftime("%m-%d %H:%M:%S", time.localtime(t)),
                                                        int(t * 1000) % 1000, os.getpid(), os.getpid(), text))

    def send(self, data):
        with self.send_lock:
            self.request.sendall(data)

    def receive(self, size):
        data = b""
        while len(data) < size:
            more = self.request.recv(size - len(data))
            if not more:
                raise EOFError
            data += more
        return data

    def handle(self):
        self.request.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        self.send_lock, self.streams, self.next_id = threading.Lock(), {}, 1
        self.maxdata, self.token, self.online = MAXDATA, os.urandom(20), False
        try:
            while True:
                command, arg0, arg1, length, _, magic = struct.unpack("<6I", self.receive(24))
                data = self.receive(length)
                if magic != command ^ 0xffffffff:
                    return
                self.dispatch(command, arg0, arg1, data)
        except (EOFError, OSError, ValueError, struct.error):
            pass
        finally:
            for stream in self.streams.values():
                stream.closed = True
                stream.ready.set()
                if stream.process and stream.process.poll() is None:
                    os.killpg(stream.process.pid, 9)

    def dispatch(self, command, arg0, arg1, data):
        if command == CNXN:
            self.maxdata = min(arg1, MAXDATA) or MAXDATA
            self.token = os.urandom(20)
            self.send(message(AUTH, 1, 0, self.token))
        elif command == AUTH and arg0 == 2:
            keys_file = os.path.join(self.state, "adb_keys")
            keys = open(keys_file).read().splitlines() if os.path.exists(keys_file) else []
            if any(verify(parse_key(k), self.token, data) for k in keys if k.strip()):
                self.connected("known key")
            else:
                self.token = os.urandom(20)
                self.send(message(AUTH, 1, 0, self.token))
        elif command == AUTH and arg0 == 3:
            key = data.rstrip(b"\0").decode()
            parse_key(key)
            with open(os.path.join(self.state, "adb_keys"), "a") as keys:
                keys.write(key + "\n")
            self.connected("new key allowed: " + " ".join(key.split()[1:]))
        elif not self.online:
            raise EOFError
        elif command == OPEN:
            destination = data.rstrip(b"\0").decode(errors="replace")
            if not destination.startswith("shell:") or not destination[6:].strip():
                self.send(message(CLSE, 0, arg0))
                return
            local, self.next_id = self.next_id, self.next_id + 1
            stream = self.streams[local] = Stream(arg0)
            self.send(message(OKAY, local, arg0))
            threading.Thread(target=self.shell, args=(local, stream, destination[6:]), daemon=True).start()
        elif command == OKAY and arg1 in self.streams:
            self.streams[arg1].ready.set()
        elif command == WRTE and arg1 in self.streams:
            self.send(message(OKAY, arg1, arg0))
            stream = self.streams[arg1]
            if stream.process and stream.process.poll() is None:
                stream.process.stdin.write(data)
                stream.process.stdin.flush()
        elif command == CLSE and arg1 in self.streams:
            stream = self.streams.pop(arg1)
            if not stream.closed:
                stream.closed = True
                stream.ready.set()
                self.send(message(CLSE, arg1, arg0))
            if stream.process and stream.process.poll() is None:
                os.killpg(stream.process.pid, 9)

    def connected(self, how):
        self.online = True
        self.log("connection from %s:%d, %s" % (self.client_address + (how,)))
        self.send(message(CNXN, VERSION, MAXDATA, b"device::ro.product.name=display;\0"))

    def shell(self, local, stream, command):
        self.log("shell: " + command)
        env = dict(os.environ, PATH=BIN + ":" + os.environ.get("PATH", "/usr/bin:/bin"),
                   CLOUDCONTROL_DEVICE_STATE=self.state)
        stream.process = subprocess.Popen(["/bin/sh", "-c", command], cwd="/", env=env, start_new_session=True,
                                          stdin=subprocess.PIPE, stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
        out, ended = stream.process.stdout.fileno(), False
        while not ended and not stream.closed:
            chunk = os.read(out, self.maxdata)
            ended = not chunk
            # Output that follows at once goes in the same WRTE; the last one goes with the CLSE.
            while not ended and len(chunk) < self.maxdata and select.select([out], [], [], 0.05)[0]:
                more = os.read(out, self.maxdata - len(chunk))
                ended, chunk = not more, chunk + more
            stream.ready.clear()
            data = message(WRTE, local, stream.remote, chunk) if chunk else b""
            if ended:
                stream.closed = True
                data += message(CLSE, local, stream.remote)
            self.send(data)
            if not ended and not stream.ready.wait(30):
                break
        if stream.process.poll() is None and not ended:
            os.killpg(stream.process.pid, 9)
        stream.process.wait()


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", required=True)
    parser.add_argument("--state", required=True, help="state folder")
    args = parser.parse_args()
    Connection.state = os.path.abspath(args.state)
    os.makedirs(Connection.state, exist_ok=True)
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    server = socketserver.ThreadingTCPServer((args.host, 5555), Connection)
    print("adbd listening on %s:5555" % args.host, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
