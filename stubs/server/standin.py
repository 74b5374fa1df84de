#!/usr/bin/env python3
"""Local stand-in for the outside servers the app talks to (captive portal, rules files, user API,
hotspot SQL API, places, ...). Each module beside this file that defines HOSTS = {host: handler}
serves those host names; handler(request) returns (status, headers, body).

The JVM is pointed at this machine with -Djdk.net.hosts.file=target/standin/hosts (written here),
and trusts the certificate made at start through target/standin/truststore.p12. It listens on
port 80 (http) and 443 (https). GET or POST /__reset on any host calls the module's reset().
Run: python3 stubs/server/standin.py [--address 127.0.0.1] [--port-http 80] [--port-https 443]
(stubs/start-standin.sh takes the address from STANDIN_ADDR: any 127.x.y.z, so that several checkouts can
run their own stand-in on one machine.)
"""
import argparse, glob, importlib, os, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "..", "target", "standin")


class Request:
    def __init__(self, handler, body):
        parts = urlsplit(handler.path)
        self.method = handler.command
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        self.path = parts.path
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        self.body = body
        ctype = handler.headers.get("Content-Type") or ""
        self.form = ({k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace")).items()}
                     if "x-www-form-urlencoded" in ctype else {})


def load_modules():
    hosts, modules = {}, []
    sys.path.insert(0, HERE)  # modules may import each other (one shared state per module)
    for path in sorted(glob.glob(os.path.join(HERE, "*.py"))):
        name = os.path.splitext(os.path.basename(path))[0]
        if name == "standin":
            continue
        mod = importlib.import_module(name)
        if hasattr(mod, "HOSTS"):
            modules.append(mod)
            hosts.update({h.lower(): (mod, f) for h, f in mod.HOSTS.items()})
    return hosts, modules


def make_handler(hosts, modules):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def handle_any(self):
            length = int(self.headers.get("Content-Length") or 0)
            req = Request(self, self.rfile.read(length) if length else b"")
            if req.path == "/__reset":
                for mod in modules:
                    if hasattr(mod, "reset"):
                        mod.reset()
                status, headers, body = 200, {}, b"reset"
            elif req.host in hosts:
                try:
                    status, headers, body = hosts[req.host][1](req)
                except Exception as e:  # a stand-in bug shows as a 500 with its message
                    status, headers, body = 500, {}, repr(e).encode()
            else:
                status, headers, body = 404, {}, b"unknown host " + req.host.encode()
            if isinstance(body, str):
                body = body.encode("utf-8")
            self.send_response(status)
            for k, v in headers.items():
                self.send_header(k, v)
            if "Content-Type" not in headers:
                self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(body)

        do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = handle_any

        def log_message(self, fmt, *args):
            sys.stderr.write("standin %s %s\n" % (self.headers.get("Host"), fmt % args))
    return Handler


def make_certificate(names):
    key, crt, p12 = (os.path.join(OUT, n) for n in ("standin.key", "standin.crt", "truststore.p12"))
    san = ",".join("DNS:" + n for n in sorted(names))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", key,
                    "-out", crt, "-subj", "/CN=standin", "-addext", "subjectAltName=" + san],
                   check=True, capture_output=True)
    if os.path.exists(p12):
        os.remove(p12)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", crt, "-keystore", p12,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return crt, key


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--address", default="127.0.0.1")
    ap.add_argument("--port-http", type=int, default=80)
    ap.add_argument("--port-https", type=int, default=443)
    args = ap.parse_args()
    hosts, modules = load_modules()
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, "hosts"), "w") as f:
        f.write("127.0.0.1 localhost\n" + "".join("%s %s\n" % (args.address, h) for h in sorted(hosts)))
    crt, key = make_certificate(list(hosts) + ["localhost"])
    handler = make_handler(hosts, modules)
    http = ThreadingHTTPServer((args.address, args.port_http), handler)
    https = ThreadingHTTPServer((args.address, args.port_https), handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(crt, key)
    https.socket = ctx.wrap_socket(https.socket, server_side=True)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    with open(os.path.join(OUT, "ready"), "w") as f:
        f.write(str(os.getpid()))
    http.serve_forever()


if __name__ == "__main__":
    main()
