#!/usr/bin/env python3
"""Stand-in server program (not the real services): one process on loopback that answers, under the app's own host
names, for the servers the app talks to. The hosts file stubs/hosts points those names at 127.0.0.1 for the JVM.

It listens on 127.0.0.1 ports 80 (http), 443 and 888 (https, with a certificate made at start; the JVM trusts it
through .stub-server/trust.jks). Each service is a module svc_*.py beside this file that registers its routes with
@route; every answer is computed from what the server holds and what it is sent.

    python3 stubs/server/server.py [--state DIR] [--addr 127.0.0.N]
DIR defaults to .stub-server at the checkout's top, the address to 127.0.0.1 (another loopback address lets two
checkouts run their servers side by side; scripts/server.sh writes the matching hosts file).
"""
import warnings; warnings.simplefilter('ignore', DeprecationWarning)
import cgi, glob, importlib, io, json, os, re, ssl, subprocess, sys, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
TOP = os.path.dirname(os.path.dirname(HERE))
STATE = os.path.join(TOP, '.stub-server')
ROUTES = []          # (method, host regex, path regex, function)
LOCK = threading.RLock()


def route(method, host, path):
    """Registers fn(req, *groups) for a method ('*' for any), a host regex and a path regex (both matched whole)."""
    def wrap(fn):
        ROUTES.append((method, re.compile(host), re.compile(path), fn))
        return fn
    return wrap


class Request:
    def __init__(self, handler, body):
        self.method = handler.command
        self.host = (handler.headers.get('Host') or '').split(':')[0]
        parts = urllib.parse.urlsplit(handler.path)
        self.path = parts.path
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        self.body = body
        self.form, self.files = {}, {}
        ctype = handler.headers.get('Content-Type') or ''
        if ctype.startswith('application/x-www-form-urlencoded'):
            self.form = {k: v[-1] for k, v in urllib.parse.parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()}
        elif ctype.startswith('multipart/form-data'):
            fs = cgi.FieldStorage(fp=io.BytesIO(body), headers=handler.headers,
                                  environ={'REQUEST_METHOD': 'POST', 'CONTENT_TYPE': ctype, 'CONTENT_LENGTH': str(len(body))})
            for key in fs.keys():
                item = fs[key] if not isinstance(fs[key], list) else fs[key][0]
                if item.filename:
                    self.files[key] = (item.filename, item.value)
                else:
                    self.form[key] = item.value

    def param(self, name, default=None):
        return self.form.get(name, self.query.get(name, default))

    def json(self):
        return json.loads(self.body.decode('utf-8')) if self.body else {}


def reply(status=200, body=b'', ctype='application/json; charset=utf-8', headers=None):
    if isinstance(body, (dict, list)):
        body = json.dumps(body, ensure_ascii=False)
    if isinstance(body, str):
        body = body.encode('utf-8')
    return status, dict(headers or {}, **{'Content-Type': ctype}), body


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def handle_any(self):
        length = int(self.headers.get('Content-Length') or 0)
        req = Request(self, self.rfile.read(length) if length else b'')
        result = reply(404, {'error': 'no route', 'host': req.host, 'path': req.path})
        for method, host, path, fn in ROUTES:
            m = path.fullmatch(req.path)
            if m and host.fullmatch(req.host) and method in ('*', req.method):
                try:
                    result = fn(req, *m.groups())
                except Exception as e:          # the client sees the failure as a 500 with its reason
                    result = reply(500, {'error': repr(e)})
                break
        status, headers, body = result
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.headers.get('Host'), fmt % args))


def make_certificate(state, hosts):
    """A self-signed certificate for the app's host names, and a trust store holding it for the JVM."""
    key, crt, jks = (os.path.join(state, n) for n in ('server.key', 'server.crt', 'trust.jks'))
    names = os.path.join(state, 'cert-hosts')
    if not os.path.exists(jks) or not os.path.exists(names) or open(names).read() != ' '.join(hosts):
        for f in (jks, names):                   # (re)made when the hosts file names other hosts
            os.path.exists(f) and os.remove(f)
        san = ','.join('DNS:' + h for h in hosts)
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-keyout', key,
                        '-out', crt, '-subj', '/CN=stub-server', '-addext', 'subjectAltName=' + san], check=True,
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub-server', '-file', crt, '-keystore', jks,
                        '-storepass', 'changeit'], check=True, stdout=subprocess.DEVNULL)
        open(names, 'w').write(' '.join(hosts))
    return key, crt


def main():
    global STATE
    if '--state' in sys.argv:
        STATE = os.path.abspath(sys.argv[sys.argv.index('--state') + 1])
    addr = sys.argv[sys.argv.index('--addr') + 1] if '--addr' in sys.argv else '127.0.0.1'
    os.makedirs(STATE, exist_ok=True)
    sys.path.insert(0, HERE)
    sys.modules.setdefault('server', sys.modules[__name__])
    for f in sorted(glob.glob(os.path.join(HERE, 'svc_*.py'))):
        importlib.import_module(os.path.basename(f)[:-3])
    hosts = [l.split()[1] for l in open(os.path.join(TOP, 'stubs', 'hosts')) if l.strip() and not l.startswith('#')]
    key, crt = make_certificate(STATE, hosts)
    servers = [ThreadingHTTPServer((addr, 80), Handler)]
    for port in (443, 888):
        s = ThreadingHTTPServer((addr, port), Handler)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(crt, key)
        s.socket = ctx.wrap_socket(s.socket, server_side=True)
        servers.append(s)
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print('stub server ready', flush=True)
    servers[0].serve_forever()


if __name__ == '__main__':
    main()
