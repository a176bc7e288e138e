#!/usr/bin/env python3
"""Stand-in for the ISP's MikroTik router (not RouterOS): a small RouterOS API server.

It speaks the API's word framing on 127.0.0.1, on the two ports the app names (1212, the data
server, and 8728, the local one): /login checked against the data file's users, and the print
commands the app sends (/ppp/secret, /ppp/active, /interface, /system/scheduler,
/system/identity) over the data file's tables, honouring ?attr=value query words.

usage: routeros_stub.py [data.json]   (default: routeros-data.json beside this file)
"""
import json
import os
import socketserver
import sys
import threading

PORTS = (1212, 8728)


def read_length(f):
    b = f.read(1)
    if not b:
        raise EOFError
    c = b[0]
    if c < 0x80:
        return c
    if c < 0xC0:
        extra, value = 1, c & 0x3F
    elif c < 0xE0:
        extra, value = 2, c & 0x1F
    elif c < 0xF0:
        extra, value = 3, c & 0x0F
    else:
        extra, value = 4, 0
    for x in f.read(extra):
        value = (value << 8) | x
    return value


def encode_length(n):
    if n < 0x80:
        return bytes([n])
    if n < 0x4000:
        return (n | 0x8000).to_bytes(2, "big")
    if n < 0x200000:
        return (n | 0xC00000).to_bytes(3, "big")
    if n < 0x10000000:
        return (n | 0xE0000000).to_bytes(4, "big")
    return b"\xf0" + n.to_bytes(4, "big")


def read_sentence(f):
    words = []
    while True:
        n = read_length(f)
        if n == 0:
            return words
        words.append(f.read(n).decode("utf-8"))


class Api(socketserver.StreamRequestHandler):
    def send(self, *words):
        out = b"".join(encode_length(len(w.encode())) + w.encode() for w in words)
        self.wfile.write(out + b"\x00")

    def handle(self):
        logged_in = False
        try:
            while True:
                sentence = read_sentence(self.rfile)
                if not sentence:
                    continue
                command, words = sentence[0], sentence[1:]
                attrs = dict(w[1:].split("=", 1) for w in words if w.startswith("=") and "=" in w[1:])
                if command == "/login":
                    if {"name": attrs.get("name"), "password": attrs.get("password")} in DATA["users"]:
                        logged_in = True
                        self.send("!done")
                    else:
                        self.send("!trap", "=message=invalid user name or password (6)")
                        self.send("!done")
                elif not logged_in:
                    self.send("!trap", "=message=not logged in")
                    self.send("!done")
                elif command.endswith("/print") and command[: -len("/print")] in DATA["tables"]:
                    query = [w[1:].split("=", 1) for w in words if w.startswith("?") and "=" in w]
                    for row in DATA["tables"][command[: -len("/print")]]:
                        if all(row.get(k) == v for k, v in query):
                            self.send("!re", *("=%s=%s" % kv for kv in row.items()))
                    self.send("!done")
                else:
                    self.send("!trap", "=message=no such command")
                    self.send("!done")
        except (EOFError, ConnectionError):
            pass


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "routeros-data.json")
    with open(path, encoding="utf-8") as f:
        DATA = json.load(f)
    servers = [Server(("127.0.0.1", port), Api) for port in PORTS]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("RouterOS API stand-in on 127.0.0.1:%s, data %s" % (",".join(map(str, PORTS)), path), flush=True)
    servers[0].serve_forever()
