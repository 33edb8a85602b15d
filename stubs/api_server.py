#!/usr/bin/env python3
"""Replacement for the Foursquare API and its OAuth pages (api.ixtaren.com, ixtaren.com), which
cannot be reached here. It serves the users of a data file over HTTPS:

  /oauth2/authenticate?...&redirect_uri=R[&user=ID]  signs in the data file's own user (or user ID,
                                   as a login form would) and redirects to R?code=C
  /oauth2/access_token?...&code=C  answers {"access_token": T} once for each code it issued
  /v2/users/self, /v2/users/self/friends, /v2/users/{id}   with oauth_token=T (else 401); a
                                   user marked private answers 403; a check-in with no venue
                                   in the data file has a null venue
  /img/user/{size}/{id}.png        the user's photo: a solid PNG in the user's colour

Usage: api_server.py DATA_FILE CERT_FILE KEY_FILE [PORT]
"""
import json
import secrets
import ssl
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

PHOTO_PREFIX = "https://ixtaren.com/img/user/"


def png(color, size=100):
    rgb = bytes(int(color[i:i + 2], 16) for i in (1, 3, 5))
    raw = (b"\x00" + rgb * size) * size

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


class Api:
    def __init__(self, data):
        self.self_id = str(data["self"])
        self.users = data["users"]
        self.codes = {}
        self.tokens = {}

    def user(self, user_id, with_checkins=False):
        u = self.users[user_id]
        out = {"id": user_id, "firstName": u["firstName"], "lastName": u["lastName"],
               "homeCity": u["homeCity"], "gender": u["gender"],
               "photo": {"prefix": PHOTO_PREFIX, "suffix": "/%s.png" % user_id}}
        if with_checkins:
            newest = sorted(u["checkins"], key=lambda c: c["createdAt"])[-1:]
            out["checkins"] = {"count": len(u["checkins"]), "items": [{
                "id": c["id"], "createdAt": c["createdAt"],
                "venue": c["venue"] and {"name": c["venue"], "location": {
                    "lat": c["lat"], "lng": c["lng"], "address": c["address"], "city": c["city"]}}}
                for c in newest]}
        return out

    def answer(self, path, query):
        """(status, content type, body, extra headers)"""
        q = {k: v[0] for k, v in query.items()}
        if path == "/oauth2/authenticate":
            user_id = q.get("user", self.self_id)
            if user_id not in self.users or "redirect_uri" not in q:
                return self.json(400, {"error": "invalid_request"})
            code = secrets.token_hex(8)
            self.codes[code] = user_id
            return 302, "text/plain", b"", {"Location": q["redirect_uri"] + "?code=" + code}
        if path == "/oauth2/access_token":
            user_id = self.codes.pop(q.get("code"), None)
            if user_id is None:
                return self.json(400, {"error": "invalid_grant"})
            token = secrets.token_hex(16)
            self.tokens[token] = user_id
            return self.json(200, {"access_token": token})
        if path.startswith("/img/user/"):
            user_id = path.rsplit("/", 1)[-1][:-len(".png")]
            if user_id not in self.users:
                return self.json(404, {"error": "not_found"})
            return 200, "image/png", png(self.users[user_id]["color"]), {}
        me = self.tokens.get(q.get("oauth_token"))
        if me is None:
            return self.meta(401, "invalid_auth")
        parts = path.strip("/").split("/")
        if parts[:2] != ["v2", "users"] or len(parts) not in (3, 4):
            return self.meta(404, "endpoint_error")
        user_id = me if parts[2] == "self" else parts[2]
        if user_id not in self.users:
            return self.meta(400, "param_error")
        if len(parts) == 4:
            if parts[3] != "friends":
                return self.meta(404, "endpoint_error")
            friends = [self.user(str(f)) for f in self.users[user_id]["friends"]]
            return self.json(200, {"meta": {"code": 200}, "response": {
                "friends": {"count": len(friends), "items": friends}}})
        if self.users[user_id].get("private") and user_id != me:
            return self.meta(403, "not_authorized")
        return self.json(200, {"meta": {"code": 200}, "response": {"user": self.user(user_id, True)}})

    @staticmethod
    def json(status, body):
        return status, "application/json", json.dumps(body).encode(), {}

    def meta(self, status, error):
        return self.json(status, {"meta": {"code": status, "errorType": error}})


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        status, kind, body, headers = self.server.api.answer(url.path, parse_qs(url.query))
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def main():
    data_file, cert, key = sys.argv[1:4]
    port = int(sys.argv[4]) if len(sys.argv) > 4 else 443
    with open(data_file) as f:
        api = Api(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.api = api
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
