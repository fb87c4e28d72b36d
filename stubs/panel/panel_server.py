#!/usr/bin/env python3
"""Stand-in for the operator's panel server, which cannot be had here.

Serves the documents the app asks for, per API key, from the JSON files in keys/<api key>/:
api.php (branding.json), android_api.php?action=app_config (android.json) and the sports
documents of android_api.php?action=sports_espn / sports. An unknown key gets an error
document, any other path 404. Listens on the loopback port that panel_url names in
src/main/res/values/strings.xml.

Start: python3 stubs/panel/panel_server.py
"""
import json
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).resolve().parent
STRINGS = HERE.parents[1] / "src/main/res/values/strings.xml"
DOCUMENTS = {
    ("/api.php", None): "branding.json",
    ("/android_api.php", "app_config"): "android.json",
    ("/android_api.php", "sports_espn"): "sports_espn.json",
    ("/android_api.php", "sports"): "sports.json",
}


class Panel(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        name = DOCUMENTS.get((url.path, query.get("action", [None])[0]))
        if name is None:
            return self.answer(404, {"error": "No encontrado"})
        keys = {folder.name for folder in (HERE / "keys").iterdir() if folder.is_dir()}
        key = query.get("api_key", [""])[0]
        if key not in keys:
            return self.answer(200, {"status": "unauthorized", "error": "Clave API no válida"})
        self.answer(200, json.loads((HERE / "keys" / key / name).read_text(encoding="utf-8")))

    def answer(self, code, document):
        body = json.dumps(document, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    strings = ET.parse(STRINGS).getroot()
    panel_url = next(s.text for s in strings if s.get("name") == "panel_url")
    port = urlparse(panel_url).port
    print(f"Stand-in panel on http://127.0.0.1:{port}/")
    ThreadingHTTPServer(("127.0.0.1", port), Panel).serve_forever()
