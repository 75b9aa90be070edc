"""Stand-in server service: the push service (not Aliyun's) that com.alibaba.alicloud.AliCloud talks to, on host
push.example. A device binds an account; a push sent to an account is queued for every device bound to it, and
each device fetches its queue with a long poll.

    POST /bind    deviceId, account            -> {"deviceId", "account"}
    POST /unbind  deviceId                     -> {"deviceId", "account": the one it had}
    POST /push    account, title, summary, extras (JSON object of strings, optional), channel (default "1")
                                               -> {"messageId", "devices": [ids]}; 404 when no device has the account
    GET  /pull    deviceId, after (last id seen), wait (seconds, at most 30)
                                               -> {"messages": [{"id","title","summary","extras","channel"}]}
                  drops what the device has seen (id <= after), waits until something is queued or wait runs out.
"""
import json, threading
from server import route, reply

HOST = r'push\.example'
DEVICES = {}                 # deviceId -> {'account': str or None, 'queue': [message]}
NEXT_ID = [0]
CHANGED = threading.Condition()


def device(device_id):
    return DEVICES.setdefault(device_id, {'account': None, 'queue': []})


def required(req, *names):
    values = [req.param(n) or '' for n in names]
    missing = [n for n, v in zip(names, values) if not v]
    if missing:
        raise ValueError('missing ' + ', '.join(missing))
    return values


def failure(e):
    return reply(400, {'code': 'InvalidParameter', 'message': str(e)})


@route('POST', HOST, r'/bind')
def bind(req):
    try:
        device_id, account = required(req, 'deviceId', 'account')
    except ValueError as e:
        return failure(e)
    with CHANGED:
        device(device_id)['account'] = account
    return reply(200, {'deviceId': device_id, 'account': account})


@route('POST', HOST, r'/unbind')
def unbind(req):
    try:
        device_id, = required(req, 'deviceId')
    except ValueError as e:
        return failure(e)
    with CHANGED:
        d = device(device_id)
        had, d['account'] = d['account'], None
    return reply(200, {'deviceId': device_id, 'account': had})


@route('POST', HOST, r'/push')
def push(req):
    try:
        account, title = required(req, 'account', 'title')
        extras = json.loads(req.param('extras') or '{}')
        if not isinstance(extras, dict):
            raise ValueError('extras must be a JSON object')
    except ValueError as e:
        return failure(e)
    extras = {k: v if isinstance(v, str) else json.dumps(v) for k, v in extras.items()}
    with CHANGED:
        targets = sorted(i for i, d in DEVICES.items() if d['account'] == account)
        if not targets:
            return reply(404, {'code': 'NoDevice', 'message': 'no device is bound to ' + account})
        NEXT_ID[0] += 1
        message = {'id': NEXT_ID[0], 'title': title, 'summary': req.param('summary', ''), 'extras': extras,
                   'channel': req.param('channel') or '1'}
        for i in targets:
            DEVICES[i]['queue'].append(message)
        CHANGED.notify_all()
    return reply(200, {'messageId': message['id'], 'devices': targets})


@route('GET', HOST, r'/pull')
def pull(req):
    try:
        device_id, = required(req, 'deviceId')
        after, wait = int(req.param('after') or 0), min(float(req.param('wait') or 0), 30)
    except ValueError as e:
        return failure(e)
    with CHANGED:
        d = device(device_id)
        d['queue'] = [m for m in d['queue'] if m['id'] > after]
        CHANGED.wait_for(lambda: d['queue'], timeout=wait)
        return reply(200, {'messages': list(d['queue'])})
