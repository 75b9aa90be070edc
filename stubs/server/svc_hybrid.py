"""Stand-in server service: the hybrid package host at https://upgrade.example/_hybrid_2_1 (not the real host).

It serves the folder of pages stubs/pages three ways, as ConfigManager and HybService read them:
    GET  /_hybrid_2_1/huati_boss_version.json   {"versionH5Cache": ..., "versionAndroidZip": ..., "versionAndroid": ...}
    GET  /_hybrid_2_1/HuaTi_boss.zip            the folder zipped, entries under HuaTi_boss/
    GET  /_hybrid_2_1/HuaTi/<path>              the online web root (e.g. HuaTi/boss/config.json)
    POST /_hybrid_2_1/bump[?h5=1]               makes the served version newer (and versionH5Cache with h5=1),
                                                rebuilds the zip, and answers the new version file
(ConfigManager reads the package version as versionAndroidZip, UpdateActivity as versionAndroid: both name it.)
A version is "<count>.<digest of the pages>", so edited pages also give a new version at the next start. The zip
holds the version file too (HuaTi_boss/huati_boss_version.json), so an unzipped copy tells which build it came from.
"""
import hashlib, io, json, mimetypes, os, zipfile
from server import route, reply, LOCK, TOP

PAGES = os.path.join(TOP, 'stubs', 'pages')
HOST = r'upgrade\.example'
STATE = {'zip': 1, 'h5': 1}


def pages():
    """(relative path, bytes) of every file in the pages folder, in a fixed order."""
    out = []
    for d, dirs, files in os.walk(PAGES):
        dirs.sort()
        for f in sorted(files):
            p = os.path.join(d, f)
            out.append((os.path.relpath(p, PAGES).replace(os.sep, '/'), open(p, 'rb').read()))
    return out


def build():
    """Works out the version file from the counters and the pages, and zips the pages with it."""
    files = pages()
    digest = hashlib.sha1(b''.join(n.encode() + b'\0' + b for n, b in files)).hexdigest()[:8]
    version = json.dumps({'versionH5Cache': '%d.%s' % (STATE['h5'], digest),
                          'versionAndroidZip': '%d.%s' % (STATE['zip'], digest),
                          'versionAndroid': '%d.%s' % (STATE['zip'], digest)})
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in files + [('huati_boss_version.json', version.encode())]:
            z.writestr('HuaTi_boss/' + name, data)
    STATE['version'], STATE['zipdata'] = version, buf.getvalue()


build()


@route('GET', HOST, r'/_hybrid_2_1/huati_boss_version\.json')
def version_file(req):
    # no charset: the app reads the body as ISO-8859-1 and decodes it again as UTF-8
    return reply(200, STATE['version'], 'application/json')


@route('GET', HOST, r'/_hybrid_2_1/HuaTi_boss\.zip')
def package(req):
    return reply(200, STATE['zipdata'], 'application/zip')


@route('GET', HOST, r'/_hybrid_2_1/HuaTi/(.+)')
def web_root(req, path):
    target = os.path.realpath(os.path.join(PAGES, path))
    if not target.startswith(os.path.realpath(PAGES) + os.sep) or not os.path.isfile(target):
        return reply(404, {'error': 'no page', 'path': path})
    ctype = mimetypes.guess_type(target)[0] or 'application/octet-stream'
    if ctype.startswith('text/') or ctype == 'application/json':
        ctype += '; charset=utf-8'
    return reply(200, open(target, 'rb').read(), ctype)


@route('POST', HOST, r'/_hybrid_2_1/bump')
def bump(req):
    with LOCK:
        STATE['zip'] += 1
        if req.param('h5') == '1':
            STATE['h5'] += 1
        build()
        return reply(200, STATE['version'], 'application/json')
