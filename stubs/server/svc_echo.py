"""Stand-in server service: answers a request with what it was sent (method, params, headers), for the bridge's
request command and the readiness check."""
from server import route, reply


@route('*', r'app\.example', r'/echo(/.*)?')
def echo(req, rest):
    return reply(200, {'method': req.method, 'path': req.path, 'params': dict(req.query, **req.form),
                       'referer': req.headers.get('Referer'), 'ua': req.headers.get('User-Agent')})
