"""Stand-in server service: the chat service (not the real one) that the chat SDK stand-in (stubs/com/hyphenate) talks
to at chat.imapp.example, and the user-list and user-search endpoints of d.imapp.example (UserInfoLoader, SearchHelper).

Accounts, sessions, contacts and invitations, blacklists, groups, chat rooms and message delivery, all held in memory.
A client authenticates with "Authorization: Bearer <token>" (from POST /token) or with HTTP basic auth, so that any
account can act from curl, e.g.
    curl -k -u u2:pw -H 'Content-Type: application/json' -d '{"to":"u1","type":"TXT","body":{"text":"hi"}}' \
         https://chat.imapp.example/messages
Each session fetches what is sent to it with GET /events (a long poll). Errors answer {"code": n, "error": text}.
"""
import base64, itertools, json, re, threading, time, uuid
from server import route, reply, LOCK

CHAT = r'chat\.imapp\.example'
USERS = {}        # name -> {password, nickname, portrait, contacts set, black set, invites {from: reason}}
SESSIONS = {}     # token -> name
EVENTS = {}       # token -> [event]
GROUPS = {}       # id -> {id, name, desc, owner, admins, members, public, approval, allowInvites, applications}
ROOMS = {}        # id -> {id, name, members}
FILES = {}
WAKE = threading.Condition(LOCK)
IDS = itertools.count(1000)


class Err(Exception):
    def __init__(self, code, text, status=400):
        Exception.__init__(self, text)
        self.code, self.status = code, status


def fail(code, text, status=400):
    raise Err(code, text, status)


def push(name, event):
    """Queues an event for every session of a user and wakes its poll."""
    for token, user in SESSIONS.items():
        if user == name:
            EVENTS.setdefault(token, []).append(event)
    WAKE.notify_all()


def kick(name, code):
    for token in [t for t, u in SESSIONS.items() if u == name]:
        EVENTS.setdefault(token, []).append({'event': 'disconnected', 'code': code})
        del SESSIONS[token]
    WAKE.notify_all()


def caller(req):
    auth = req.headers.get('Authorization') or ''
    if auth.startswith('Bearer ') and auth[7:] in SESSIONS:
        return SESSIONS[auth[7:]]
    if auth.startswith('Basic '):
        name, _, pwd = base64.b64decode(auth[6:]).decode('utf-8').partition(':')
        if name in USERS and USERS[name]['password'] == pwd:
            return name
    fail(201, 'not logged in', 401)


def user(name):
    if name not in USERS:
        fail(204, 'user not found: %s' % name, 404)
    return USERS[name]


def group(gid):
    if gid not in GROUPS:
        fail(600, 'group not found: %s' % gid, 404)
    return GROUPS[gid]


def managing(g, name):
    if name != g['owner'] and name not in g['admins']:
        fail(603, 'permission denied', 403)


def add_member(g, name, event='group_joined'):
    if name not in g['members']:
        g['members'].append(name)
    g['applications'].pop(name, None)
    for m in g['members']:
        push(m, {'event': event, 'group': g['id'], 'name': g['name'], 'user': name})


def drop_member(g, name, event):
    if name in g['members']:
        for m in g['members']:
            push(m, {'event': event, 'group': g['id'], 'name': g['name'], 'user': name})
        g['members'].remove(name)
    if name in g['admins']:
        g['admins'].remove(name)


def page(items, cursor, limit):
    start = int(cursor or 0)
    end = start + int(limit)
    return {'data': items[start:end], 'cursor': str(min(end, len(items)))}


def public(g):
    return dict(g, applications=sorted(g['applications']))


def do(req, path):
    """The chat service's routes: (method, path regex) -> handler, tried in order."""
    body = req.json() if req.body and (req.headers.get('Content-Type') or '').startswith('application/json') else {}
    m = req.method
    if m == 'POST' and path == '/users':
        name, pwd = body.get('username') or '', body.get('password') or ''
        if not re.fullmatch(r'[A-Za-z0-9_.-]{1,64}', name) or not pwd:
            fail(205, 'illegal user name or password')
        if name in USERS:
            fail(203, 'user already exists', 409)
        USERS[name] = {'password': pwd, 'nickname': name, 'portrait': '', 'contacts': set(), 'black': set(),
                       'invites': {}}
        return {'username': name}
    if m == 'POST' and path == '/token':
        name = body.get('username') or ''
        if name not in USERS:
            fail(204, 'user not found', 404)
        if USERS[name]['password'] != body.get('password'):
            fail(202, 'invalid password', 401)
        kick(name, 206)                               # a login elsewhere ends the older session
        token = uuid.uuid4().hex
        SESSIONS[token] = name
        EVENTS[token] = [{'event': 'invited', 'from': f, 'reason': r} for f, r in USERS[name]['invites'].items()]
        return {'token': token, 'username': name}
    if m == 'GET' and path == '/events':
        token = (req.headers.get('Authorization') or '')[7:]
        token in SESSIONS or token in EVENTS or fail(201, 'not logged in', 401)
        deadline = time.time() + float(req.query.get('wait', 20))
        while not EVENTS.get(token) and token in SESSIONS and time.time() < deadline:
            WAKE.wait(deadline - time.time())
        return {'events': EVENTS.pop(token, [])}   # a session that ended gets its last events once
    me = caller(req)
    mine = USERS[me]
    if m == 'POST' and path == '/logout':
        for t in [t for t, u in SESSIONS.items() if u == me and req.headers.get('Authorization') == 'Bearer ' + t]:
            del SESSIONS[t]
        WAKE.notify_all()
        return {}
    r = re.fullmatch(r'/users/([^/]+)', path)
    if r and r.group(1) == me and m == 'PUT':
        mine.update({k: body[k] for k in ('nickname', 'portrait') if k in body})
        return {'username': me, 'nickname': mine['nickname'], 'portrait': mine['portrait']}
    if r and r.group(1) == me and m == 'DELETE':
        del USERS[me]
        kick(me, 207)                                 # the account was removed
        return {}
    if m == 'POST' and path == '/messages':
        msg = dict(body, **{'from': me, 'time': int(time.time() * 1000)})
        msg.setdefault('id', str(next(IDS)))
        kind, to = msg.get('chatType', 'Chat'), msg.get('to') or ''
        if kind == 'Chat':
            if me in user(to)['black']:
                fail(210, 'blocked by the recipient', 403)
            targets = [to]
        elif kind == 'GroupChat':
            targets = group(to)['members'] if me in group(to)['members'] else fail(602, 'not a member', 403)
        else:
            room = ROOMS.get(to) or fail(700, 'chat room not found', 404)
            targets = sorted(room['members']) if me in room['members'] else fail(702, 'not in the room', 403)
        for t in targets:
            if t != me:
                push(t, {'event': 'message', 'message': msg})
        return {'id': msg['id'], 'time': msg['time']}
    r = re.fullmatch(r'/messages/([^/]+)/read', path)
    if r and m == 'POST':
        push(body.get('to') or '', {'event': 'read', 'id': r.group(1), 'by': me})
        return {}
    if m == 'POST' and path == '/files':
        fid = uuid.uuid4().hex
        FILES[fid] = req.body
        return {'url': 'https://chat.imapp.example/files/' + fid}
    # contacts, invitations and the blacklist
    if m == 'GET' and path == '/contacts':
        return {'data': sorted(mine['contacts'])}
    if m == 'GET' and path == '/blacklist':
        return {'data': sorted(mine['black'])}
    r = re.fullmatch(r'/(contacts|blacklist)/([^/]+)(?:/(accept|decline))?', path)
    if r:
        kind, other, act = r.groups()
        them = user(other)
        if kind == 'blacklist':
            (mine['black'].add if m == 'POST' else mine['black'].discard)(other)
        elif m == 'DELETE':
            mine['contacts'].discard(other), them['contacts'].discard(me)
            push(other, {'event': 'contact_deleted', 'from': me})
        elif act is None:                             # an invitation
            if other in mine['invites'] or me in them['contacts']:
                mine['invites'].pop(other, None)
                mine['contacts'].add(other), them['contacts'].add(me)
                push(other, {'event': 'contact_added', 'from': me})
            else:
                them['invites'][me] = body.get('reason') or ''
                push(other, {'event': 'invited', 'from': me, 'reason': them['invites'][me]})
        else:
            if mine['invites'].pop(other, None) is None:
                fail(404, 'no invitation from %s' % other, 404)
            if act == 'accept':
                mine['contacts'].add(other), them['contacts'].add(me)
            push(other, {'event': 'invitation_' + act + 'ed', 'from': me})
        return {}
    # groups
    if m == 'POST' and path == '/groups':
        gid = str(next(IDS))
        GROUPS[gid] = {'id': gid, 'name': body.get('name') or '', 'desc': body.get('desc') or '', 'owner': me,
                       'admins': [], 'members': [me], 'public': bool(body.get('public')),
                       'approval': bool(body.get('approval')), 'allowInvites': bool(body.get('allowInvites')),
                       'applications': {}}
        for other in body.get('members') or []:
            user(other)
            add_member(GROUPS[gid], other, 'group_invited')
        return public(GROUPS[gid])
    if m == 'GET' and path == '/groups':
        if req.query.get('joined'):
            return {'data': [public(g) for g in GROUPS.values() if me in g['members']]}
        items = [{'id': g['id'], 'name': g['name']} for g in GROUPS.values() if g['public']]
        return page(items, req.query.get('cursor'), req.query.get('limit', 20))
    r = re.fullmatch(r'/groups/([^/]+)(?:/(\w+)(?:/([^/]+)(?:/(accept|decline))?)?)?', path)
    if r:
        g = group(r.group(1))
        part, other, act = r.group(2, 3, 4)
        if part is None and m == 'GET':
            pass
        elif part is None and m == 'PUT':
            managing(g, me)
            g.update({k: body[k] for k in ('name', 'desc') if k in body})
        elif part is None and m == 'DELETE':
            g['owner'] == me or fail(603, 'only the owner may destroy the group', 403)
            for t in g['members']:
                push(t, {'event': 'group_destroyed', 'group': g['id'], 'name': g['name']})
            del GROUPS[g['id']]
            return {}
        elif part == 'join':
            g['public'] and not g['approval'] or fail(603, 'the group needs an application', 403)
            me not in g['members'] or fail(601, 'already a member', 409)
            add_member(g, me)
        elif part == 'apply':
            g['public'] or fail(603, 'the group is not public', 403)
            g['applications'][me] = body.get('reason') or ''
            for t in [g['owner']] + g['admins']:
                push(t, {'event': 'application', 'group': g['id'], 'name': g['name'], 'user': me,
                         'reason': g['applications'][me]})
        elif part == 'applications':
            managing(g, me)
            g['applications'].pop(other, None) is not None or fail(404, 'no application from %s' % other, 404)
            push(other, {'event': 'application_' + act + 'ed', 'group': g['id'], 'name': g['name'], 'user': me,
                         'reason': body.get('reason') or ''})
            if act == 'accept':
                add_member(g, other)
        elif part == 'leave':
            g['owner'] != me or fail(603, 'the owner cannot leave; destroy the group', 403)
            drop_member(g, me, 'group_left')
            return {}
        elif part == 'members' and m == 'GET':
            return page(g['members'], req.query.get('cursor'), req.query.get('limit', 100))
        elif part == 'members' and m == 'POST':
            if me not in g['members'] or not (g['allowInvites'] or me == g['owner'] or me in g['admins']):
                fail(603, 'permission denied', 403)
            for t in body.get('users') or []:
                user(t)
                add_member(g, t, 'group_invited')
        elif part == 'members' and m == 'DELETE':
            managing(g, me)
            other != g['owner'] or fail(603, 'the owner cannot be removed', 403)
            drop_member(g, other, 'group_removed')
        elif part == 'admins':
            g['owner'] == me or fail(603, 'only the owner may change admins', 403)
            other in g['members'] or fail(602, 'not a member', 404)
            g['admins'] = [a for a in g['admins'] if a != other] + ([other] if m == 'POST' else [])
        elif part == 'owner':
            g['owner'] == me or fail(603, 'only the owner may hand the group on', 403)
            new = body.get('owner') or ''
            new in g['members'] or fail(602, 'not a member', 404)
            g['owner'] = new
            g['admins'] = [a for a in g['admins'] if a != new]
        else:
            fail(404, 'no such group action', 404)
        return public(g)
    # chat rooms
    if m == 'POST' and path == '/rooms':
        rid = str(next(IDS))
        ROOMS[rid] = {'id': rid, 'name': body.get('name') or '', 'members': set()}
        return {'id': rid, 'name': ROOMS[rid]['name']}
    r = re.fullmatch(r'/rooms/([^/]+)(?:/(join|leave))?', path)
    if r:
        room = ROOMS.get(r.group(1)) or fail(700, 'chat room not found', 404)
        if r.group(2):
            event = 'room_' + r.group(2)
            (room['members'].add if event == 'room_join' else room['members'].discard)(me)
            for t in room['members'] | {me}:
                push(t, {'event': event, 'room': room['id'], 'name': room['name'], 'user': me})
        return {'id': room['id'], 'name': room['name'], 'members': sorted(room['members'])}
    fail(404, 'no route', 404)


@route('*', CHAT, r'(/.*)')
def chat(req, path):
    r = re.fullmatch(r'/files/(\w+)', path)
    if r and req.method == 'GET':
        return reply(200, FILES[r.group(1)], 'application/octet-stream') if r.group(1) in FILES else reply(404, b'')
    with LOCK:
        try:
            return reply(200, do(req, path))
        except Err as e:
            return reply(e.status, {'code': e.code, 'error': str(e)})


@route('POST', r'd\.imapp\.example', r'/c/easemobgroup/getulistbyapp')
def user_list(req):
    """Names and portraits of the asked accounts (hxids, comma-joined); unknown ids are left out."""
    with LOCK:
        ids = [i for i in (req.param('hxids') or '').split(',') if i in USERS]
        return reply(200, {'data': [{'hxid': i, 'name': USERS[i]['nickname'], 'portrait': USERS[i]['portrait']}
                                    for i in ids]})


@route('POST', r'd\.imapp\.example', r'/c/easemobgroup/searchulistbyapp')
def user_search(req):
    """The user search (this route is the stand-in's own): accounts whose id or nickname holds the keyword (or one of
    its comma-joined phone numbers), two a page from the pageToken (a start index) on, and the next page's token."""
    with LOCK:
        words = [w for w in (req.param('keyword') or '').split(',') if w]
        hits = [i for i, u in USERS.items() if any(w in i or w in u['nickname'] for w in words)]
        start = int(req.param('pageToken') or 0)
        return reply(200, {'data': [{'hxid': i, 'name': USERS[i]['nickname'], 'portrait': USERS[i]['portrait']}
                                    for i in hits[start:start + 2]],
                           'nextPageToken': str(start + 2) if start + 2 < len(hits) else None})
