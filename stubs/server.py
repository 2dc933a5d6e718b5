#!/usr/bin/env python3
"""Stand-in for the reminders server: keeps `reminders` and `events` in memory and serves the app's
protocol on 127.0.0.1: GET <col> lists them with the ids deleted; POST <col> stores the item;
PUT <col>/<id> changes its fields; DELETE <col>/<id> removes it and lists the id as deleted.
Usage: python3 stubs/server.py PORT (0: any free port); prints the port on its first line."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

store = {"reminders": ({}, []), "events": ({}, [])}  # collection -> (items by id, deleted ids)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_one(self, with_id):
        parts = self.path.strip("/").split("/")
        if parts[0] not in store or len(parts) != 1 + with_id or with_id and parts[1] not in store[parts[0]][0]:
            return self.answer(404, {"error": "not found"})
        items, deleted = store[parts[0]]
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.command == "GET":
            return self.answer(200, {parts[0]: list(items.values()), "deleted": deleted})
        if self.command == "POST":
            if "id" not in body:
                return self.answer(400, {"error": "id required"})
            items[body["id"]] = body
        elif self.command == "PUT":
            items[parts[1]].update(body)
        else:
            deleted.append(parts[1])
            return self.answer(200, items.pop(parts[1]))
        self.answer(200, items[parts[1]] if with_id else body)

    def do_GET(self): self.handle_one(False)
    def do_POST(self): self.handle_one(False)
    def do_PUT(self): self.handle_one(True)
    def do_DELETE(self): self.handle_one(True)
    def log_message(self, *args): pass


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
