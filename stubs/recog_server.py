#!/usr/bin/env python3
"""Stand-in for the sTTI recognition server, which cannot be had here.

POST http://host:port/joyoso/api/recog.php?command=SAVE2|LIST|INFO|DELETE|CHECKVER with the JSON body
{"data": {...}} is answered with {"result": "0" on success or "1", "message": text, "data": ...}; records
are kept in memory. A GET of the update package's path returns the --apk file.

    python3 stubs/recog_server.py [--port 8080] [--ver 17] [--apk FILE]

Python 3 standard library only; listens on 127.0.0.1.
"""
import argparse
import itertools
import json
import math
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API_PATH = "/joyoso/api/recog.php"
LIST_FIELDS = ("recogIdx", "stickerCode", "recogDate", "phone", "duration", "maxtime")

records = {}
next_idx = itertools.count(1)
lock = threading.Lock()


class ApiError(Exception):
    pass


def record_of(data):
    idx = str(data["recogIdx"])
    if idx not in records:
        raise ApiError("no record with recogIdx " + idx)
    return records[idx]


def save2(data, handler):
    date = str(data["recogDate"])
    if len(date) != 14 or not date.isdigit():
        raise ApiError("recogDate must be YYYYMMDDhhmmss")
    record = {key: str(data[key]) for key in ("stickerCode", "phone", "duration", "maxtime")}
    # Kept as a database date column gives it back.
    record["recogDate"] = "%s-%s-%s %s:%s:%s" % (date[0:4], date[4:6], date[6:8], date[8:10], date[10:12], date[12:14])
    record["image"] = str(data.get("image") or "")
    record["memo"] = str(data.get("memo") or "")
    with lock:
        record["recogIdx"] = str(next(next_idx))
        records[record["recogIdx"]] = record
    return {"recogIdx": record["recogIdx"]}


def list_records(data, handler):
    phone, code = str(data["phone"]), str(data.get("stickerCode") or "")
    page, page_size = int(data["page"]), int(data["pageSize"])
    if page < 1 or page_size < 1:
        raise ApiError("page and pageSize must be 1 or more")
    with lock:
        found = [r for r in records.values() if r["phone"] == phone and (not code or r["stickerCode"] == code)]
    found.sort(key=lambda r: (r["recogDate"], int(r["recogIdx"])), reverse=True)
    items = [{key: r[key] for key in LIST_FIELDS} for r in found[(page - 1) * page_size:page * page_size]]
    return {"page": page, "totalpage": math.ceil(len(found) / page_size), "items": items}


def info(data, handler):
    with lock:
        return dict(record_of(data))


def delete(data, handler):
    with lock:
        del records[record_of(data)["recogIdx"]]
    return {}


def check_version(data, handler):
    apk = handler.server.apk
    reached_at = handler.headers.get("Host") or "%s:%d" % handler.server.server_address[:2]
    return {"ver": handler.server.ver, "downloadurl": "http://%s/%s" % (reached_at, os.path.basename(apk or ""))}


COMMANDS = {"SAVE2": save2, "LIST": list_records, "INFO": info, "DELETE": delete, "CHECKVER": check_version}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path != API_PATH:
            return self.answer(404, b"not found", "text/plain")
        command = parse_qs(url.query).get("command", [""])[0]
        try:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if command not in COMMANDS:
                raise ApiError("unknown command " + command)
            try:
                data = json.loads(body.decode("utf-8"))["data"]
                if not isinstance(data, dict):
                    raise ValueError
            except (ValueError, KeyError, TypeError):
                raise ApiError("cannot read the request body")
            reply = {"result": "0", "message": "OK", "data": COMMANDS[command](data, self)}
        except KeyError as e:
            reply = {"result": "1", "message": "missing field %s" % e}
        except ValueError as e:
            reply = {"result": "1", "message": "bad value: %s" % e}
        except ApiError as e:
            reply = {"result": "1", "message": str(e)}
        self.answer(200, json.dumps(reply).encode("utf-8"))

    def do_GET(self):
        apk = self.server.apk
        if not apk or urlsplit(self.path).path != "/" + os.path.basename(apk):
            return self.answer(404, b"not found", "text/plain")
        with open(apk, "rb") as f:
            self.answer(200, f.read(), "application/vnd.android.package-archive")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--ver", type=int, default=17)
    parser.add_argument("--apk", help="the update package offered by CHECKVER")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.ver, server.apk = args.ver, args.apk
    print("recognition server stand-in on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
