#!/usr/bin/python3
"""Stand-in for the broker-credential web service that MessageQueueService asks.

GET /brokercredential?connectionCode=C&hardwareId=H turns a connection code into broker
credentials; GET /brokercredential/isrevoked?username=U says whether a username was revoked.
The codes, their credentials and the revoked usernames come from codes.json. Every success
answer carries a new 12-digit autoconnect code, accepted for 60 minutes with the same
credentials as the code that produced it.

Run: /usr/bin/python3 stubs/broker/broker_service.py [--host 127.0.0.1] [--port 8181] [--codes FILE]
"""
import argparse
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

AUTOCONNECT_SECONDS = 60 * 60


class CodeBook:
    def __init__(self, path):
        with open(path) as f:
            data = json.load(f)
        self.codes = data["codes"]
        self.revoked = set(data.get("revoked_usernames", []))
        self.autoconnect = {}  # code -> (credentials, expiry time)
        self.lock = threading.Lock()

    def credentials(self, code):
        with self.lock:
            if code in self.codes:
                return self.codes[code]
            entry = self.autoconnect.get(code)
            if entry and entry[1] > time.time():
                return entry[0]
            return None

    def new_autoconnect_code(self, credentials):
        with self.lock:
            while True:
                code = "%012d" % secrets.randbelow(10 ** 12)
                if code not in self.codes and code not in self.autoconnect:
                    break
            self.autoconnect[code] = (credentials, time.time() + AUTOCONNECT_SECONDS)
            return code


class Handler(BaseHTTPRequestHandler):
    book = None

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/brokercredential":
            answer = self.broker_credential(query.get("connectionCode", ""))
        elif url.path == "/brokercredential/isrevoked":
            answer = {"success": True, "revoked": query.get("username") in self.book.revoked}
        else:
            self.send_json(404, {"success": False, "error": "Not found", "reason": url.path})
            return
        self.send_json(200, answer)

    def broker_credential(self, code):
        credentials = self.book.credentials(code)
        if credentials is None:
            return {"success": False, "error": "Unknown connection code",
                    "reason": "Invalid or expired connection code"}
        answer = {"success": True}
        answer.update(credentials)
        answer["autoconnect_code"] = self.book.new_autoconnect_code(credentials)
        return answer

    def send_json(self, status, obj):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))
        sys.stderr.flush()


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8181)
    parser.add_argument("--codes", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "codes.json"))
    args = parser.parse_args()
    Handler.book = CodeBook(args.codes)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    sys.stderr.write("broker-credential web service on http://%s:%d\n" % (args.host, args.port))
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
