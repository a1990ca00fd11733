#!/usr/bin/env python3
"""Stand-in for the live stream's SHOUTcast-style server, which can't be had here.

Serves on this machine the stream the shipped playlist's live track points at: every path but the
status page streams a never-ending 8-bit mono WAV tone, paced at the configured bitrate, to each
listener; /7.html is the status page, "<html><body>current listeners,stream status,peak listeners,
max listeners,unique listeners,bitrate,song title</body></html>", counted from the listeners
connected. Listeners past the maximum are refused with 503.

    python3 stubs/stream_server.py [--port 8765] [--bitrate 64] [--max-listeners 32] [--title T]
"""
import argparse
import math
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Listeners:
    def __init__(self):
        self.lock = threading.Lock()
        self.current = {}  # listener id -> client address
        self.peak = 0
        self.next_id = 0

    def join(self, address, limit):
        with self.lock:
            if len(self.current) >= limit:
                return None
            self.next_id += 1
            self.current[self.next_id] = address
            self.peak = max(self.peak, len(self.current))
            return self.next_id

    def leave(self, listener):
        with self.lock:
            self.current.pop(listener, None)

    def counts(self):
        with self.lock:
            return len(self.current), self.peak, len(set(self.current.values()))


def tone(rate, seconds=1, frequency=440):
    return bytes(int(128 + 60 * math.sin(2 * math.pi * frequency * i / rate)) for i in range(rate * seconds))


def make_handler(options, listeners):
    rate = options.bitrate * 1000 // 8  # 8-bit mono: one byte a sample
    second = tone(rate)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.split("?")[0] == "/7.html":
                current, peak, unique = listeners.counts()
                body = "<html><body>%d,1,%d,%d,%d,%d,%s</body></html>" % (
                    current, peak, options.max_listeners, unique, options.bitrate, options.title)
                self.send(200, "text/html", body.encode("utf-8"))
                return
            listener = listeners.join(self.client_address[0], options.max_listeners)
            if listener is None:
                self.send(503, "text/plain", b"Server full")
                return
            try:
                self.send_response(200)
                self.send_header("Content-Type", "audio/wav")
                self.send_header("icy-br", str(options.bitrate))
                self.send_header("icy-name", options.title)
                self.end_headers()
                self.wfile.write(b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt "
                                 + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
                                 + b"data" + struct.pack("<I", 0xFFFFFFFF))
                while True:
                    for i in range(10):
                        self.wfile.write(second[i * rate // 10:(i + 1) * rate // 10])
                        self.wfile.flush()
                        time.sleep(0.1)
            except (BrokenPipeError, ConnectionResetError):
                pass
            finally:
                listeners.leave(listener)

        def send(self, code, content_type, body):
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, format, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in stream server")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--bitrate", type=int, default=64, help="kbps")
    parser.add_argument("--max-listeners", type=int, default=32)
    parser.add_argument("--title", default="Local Tone")
    options = parser.parse_args()
    server = ThreadingHTTPServer(("localhost", options.port), make_handler(options, Listeners()))
    server.daemon_threads = True
    print("stream server on http://localhost:%d/" % options.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
