#!/usr/bin/env python3
"""Stand-in for the GenieACS server's NBI (not GenieACS): devices from a JSON data file, kept in memory.

Serves on 127.0.0.1:7557 what the app sends:
  GET  /devices?limit=N                                 the first N devices
  GET  /devices/?query={"_id":...}&projection=a.b,c.d   devices matching the query, cut to the projection
  POST /devices/<id>/tasks[?connection_request]         a task: reboot, or setParameterValues, whose
                                                        [path, value] pairs change the stored device
An unknown device gets 404, a malformed task 400, any other path 404.

usage: genieacs_stub.py [data.json]   (default: genieacs-data.json beside this file)
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PORT = 7557
LOCK = threading.Lock()


def lookup(device, path):
    node = device
    for part in path.split("."):
        if not isinstance(node, dict) or part not in node:
            return None
        node = node[part]
    return node["_value"] if isinstance(node, dict) and "_value" in node else node


def project(device, paths):
    out = {"_id": device["_id"]}
    for path in filter(None, paths):
        parts, src, dst = path.split("."), device, out
        for part in parts[:-1]:
            if not isinstance(src, dict) or part not in src:
                break
            src, dst = src[part], dst.setdefault(part, {})
        else:
            if isinstance(src, dict) and parts[-1] in src:
                dst[parts[-1]] = src[parts[-1]]
    return out


def set_parameter(device, path, value):
    parts, node = path.split("."), device
    for part in parts[:-1]:
        node = node.setdefault(part, {})
    node.setdefault(parts[-1], {"_type": "xsd:string", "_writable": True})["_value"] = value


def valid_task(task):
    if not isinstance(task, dict):
        return False
    if task.get("name") == "reboot":
        return True
    values = task.get("parameterValues")
    return task.get("name") == "setParameterValues" and isinstance(values, list) and len(values) > 0 and all(
        isinstance(pv, list) and len(pv) >= 2 and isinstance(pv[0], str) and pv[0] for pv in values)


class Nbi(BaseHTTPRequestHandler):
    def reply(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path not in ("/devices", "/devices/"):
            return self.reply(404)
        params = parse_qs(url.query)
        try:
            query = json.loads(params["query"][0]) if "query" in params else {}
            limit = int(params["limit"][0]) if "limit" in params else None
        except ValueError:
            return self.reply(400)
        with LOCK:
            found = [d for d in DEVICES if all(lookup(d, k) == v for k, v in query.items())][:limit]
            if "projection" in params:
                found = [project(d, params["projection"][0].split(",")) for d in found]
            self.reply(200, found)

    def do_POST(self):
        parts = urlsplit(self.path).path.split("/")
        if len(parts) != 4 or parts[1] != "devices" or parts[3] != "tasks":
            return self.reply(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with LOCK:
            device = next((d for d in DEVICES if d["_id"] == unquote(parts[2])), None)
            if device is None:
                return self.reply(404)
            try:
                task = json.loads(body)
            except ValueError:
                return self.reply(400)
            if not valid_task(task):
                return self.reply(400)
            for path, value, *_ in task.get("parameterValues") or []:
                set_parameter(device, path, value)
            print("task %s for %s" % (task["name"], device["_id"]), flush=True)
            self.reply(200, dict(task, device=device["_id"]))


if __name__ == "__main__":
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "genieacs-data.json")
    with open(path, encoding="utf-8") as f:
        DEVICES = json.load(f)["devices"]
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Nbi)
    print("GenieACS NBI stand-in on 127.0.0.1:%d, data %s" % (PORT, path), flush=True)
    server.serve_forever()
