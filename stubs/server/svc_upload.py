"""Stand-in server service: the upload endpoint the pages hand to the bridge (http://app.example/upload, not the real
host). A multipart POST with the field `file` and form params; the file is stored under .stub-server/uploads/ and
the answer names what was stored: {"name": ..., "size": ..., "params": {...}}. A POST without a file is refused."""
import os
import server
from server import route, reply, LOCK

COUNT = [0]


@route('POST', r'app\.example', r'/upload')
def upload(req):
    if 'file' not in req.files:
        return reply(400, {'error': 'no file'})
    name, data = req.files['file']
    name = os.path.basename(name)
    folder = os.path.join(server.STATE, 'uploads')
    with LOCK:
        COUNT[0] += 1
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, '%d_%s' % (COUNT[0], name)), 'wb') as f:
            f.write(data)
    return reply(200, {'name': name, 'size': len(data), 'params': dict(req.query, **req.form)})
