"""Shared pieces of the device stand-ins in this folder (not a stand-in itself): the command line,
logging to stderr, threaded TCP and HTTP servers, HTTP replies and Basic authentication."""
import argparse
import base64
import signal
import socketserver
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def log(text):
    print(text, file=sys.stderr, flush=True)


def arguments(description, **options):
    """--host (the loopback address to bind) plus one --option per keyword, with its default."""
    parser = argparse.ArgumentParser(description=description)
    parser.add_argument("--host", required=True)
    for name, default in options.items():
        parser.add_argument("--" + name.replace("_", "-"), default=default)
    return parser.parse_args()


class TCPServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


class HTTPServer(ThreadingHTTPServer):
    daemon_threads = True


class Handler(BaseHTTPRequestHandler):
    """Base for the HTTP stand-ins. Set the server's "credentials" to "user:password" to demand
    Basic authentication."""

    def log_message(self, fmt, *args):
        log("%s %s" % (self.client_address[0], fmt % args))

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")

    def reply(self, code, text, content_type="text/plain"):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        if code == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="device"')
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        credentials = getattr(self.server, "credentials", None)
        if credentials is None:
            return True
        expected = "Basic " + base64.b64encode(credentials.encode("utf-8")).decode("ascii")
        if self.headers.get("Authorization", "").strip() == expected:
            return True
        self.reply(401, "unauthorized")
        return False


def binary_connection(answer, lock):
    """A connection handler that answers each binary request with answer(request), under lock."""
    class Connection(socketserver.BaseRequestHandler):
        def handle(self):
            while True:
                request = self.request.recv(1024)
                if not request:
                    return
                with lock:
                    reply = answer(request)
                log("%s -> %s" % (request.hex(), reply.hex()))
                self.request.sendall(reply)
    return Connection


def serve(*servers):
    """Runs each server on its own thread until SIGTERM or SIGINT ends the process."""
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    signal.signal(signal.SIGINT, lambda *_: sys.exit(0))
    log("listening on " + ", ".join("%s:%s" % server.server_address[:2] for server in servers))
    threading.Event().wait()
