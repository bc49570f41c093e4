#!/usr/bin/env python3
"""Stand-in for the deCONZ gateway, a device that is not rebuilt here.

It serves, from the devices in devices.json, the part of the gateway's REST API that the program
calls, so that the program can run and be tested on this machine:
  GET  /discover                           its own address and port
  POST /api                                a new API key while devices.json says pairing is open
  GET  /api/<key>                          lights and sensors
  GET  /api/<key>/<lights|sensors>/<id>    one device
  PUT  /api/<key>/lights/<id>/state        light commands (on, ct, alert, ...)
  PUT  /api/<key>/sensors/<id>/config      sensor settings (duration, ...)
  PUT  /api/<key>/sensors/<id>/state       plays the sensor hardware; sets state.lastupdated
A PUT merges its body and answers a JSON array of {"success": ...}. Keys live in memory only.

  python3 stubs/deconz.py [--host 127.0.0.1] [--port 80] [--devices stubs/devices.json]
"""
import argparse
import json
import os
import secrets
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()


class Gateway(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, kind, description):
        self.answer(code, [{"error": {"type": kind, "address": self.path, "description": description}}])

    def parts(self):
        return [p for p in self.path.split("?")[0].split("/") if p]

    def device(self, parts):
        """The device that /api/<key>/<group>/<id>[/...] names, or None after an error answer."""
        gateway = self.server.gateway
        if parts[1] not in gateway["apikeys"]:
            self.error(403, 1, "unauthorized user")
            return None
        if len(parts) < 4 or parts[2] not in ("lights", "sensors") or parts[3] not in gateway[parts[2]]:
            self.error(404, 3, "resource, " + self.path + ", not available")
            return None
        return gateway[parts[2]][parts[3]]

    def do_GET(self):
        parts = self.parts()
        gateway = self.server.gateway
        with lock:
            if parts == ["discover"]:
                host, port = self.server.server_address[:2]
                self.answer(200, [{"id": gateway["macaddress"].replace(":", ""), "internalipaddress": host,
                                   "internalport": port, "macaddress": gateway["macaddress"],
                                   "publicipaddress": host}])
            elif len(parts) == 2 and parts[0] == "api":
                if parts[1] not in gateway["apikeys"]:
                    self.error(403, 1, "unauthorized user")
                else:
                    self.answer(200, {"lights": gateway["lights"], "sensors": gateway["sensors"]})
            elif len(parts) == 4 and parts[0] == "api":
                found = self.device(parts)
                if found is not None:
                    self.answer(200, found)
            else:
                self.error(404, 3, "resource, " + self.path + ", not available")

    def do_POST(self):
        gateway = self.server.gateway
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        with lock:
            if self.parts() != ["api"]:
                self.error(404, 3, "resource, " + self.path + ", not available")
            elif not gateway.get("pairing"):
                self.error(403, 101, "link button not pressed")
            else:
                key = secrets.token_hex(5).upper()
                gateway["apikeys"].append(key)
                self.answer(200, [{"success": {"username": key}}])

    def do_PUT(self):
        parts = self.parts()
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")
        except ValueError:
            body = None
        with lock:
            if len(parts) != 5 or parts[0] != "api" or (parts[2], parts[4]) not in (
                    ("lights", "state"), ("sensors", "config"), ("sensors", "state")):
                self.error(404, 3, "resource, " + self.path + ", not available")
                return
            found = self.device(parts)
            if found is None:
                return
            if not isinstance(body, dict):
                self.error(400, 2, "body contains invalid JSON")
                return
            target = found.setdefault(parts[4], {})
            target.update(body)
            if parts[2] == "sensors" and parts[4] == "state":
                now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3]
                target["lastupdated"] = now
            address = "/" + "/".join(parts[2:])
            self.answer(200, [{"success": {address + "/" + k: v}} for k, v in body.items()])

    def log_message(self, fmt, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the deCONZ gateway")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--devices", default=os.path.join(here, "devices.json"))
    args = parser.parse_args()
    with open(args.devices) as f:
        gateway = json.load(f)
    gateway.setdefault("apikeys", [])
    server = ThreadingHTTPServer((args.host, args.port), Gateway)
    server.gateway = gateway
    print("deCONZ stand-in on %s:%d" % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
