"""Stand-in server service: the app server's video endpoints and the video store behind them (not Aliyun VOD), on
host vod.example. A video is created with its upload address and auth, the file is PUT there, and its play info
then names where it can be fetched.

    GET /d/aliyun/vod/createuploadvideo?title=&name=
        -> {"data": {"VideoId", "UploadAddress": "https://vod.example/media/<VideoId>/<name>", "UploadAuth"}}
    PUT /media/<VideoId>/<name>  (header Authorization: the UploadAuth)  -> {"VideoId", "Size", "MD5"}
    GET /d/aliyun/vod/getplayinfo?videoId=
        -> {"VideoBase": {"VideoId", "Title", "Status"}, "PlayInfoList": {"PlayInfo": [{"PlayURL", "Size", "Format"}]}}
        (404 for an unknown video, 409 while nothing is uploaded)
    GET /media/<VideoId>/<name>  -> the file
Files are kept under the server's state folder (vod/).
"""
import hashlib, os, secrets, uuid
import server
from server import route, reply, LOCK

HOST = r'vod\.example'
VIDEOS = {}          # VideoId -> {'title', 'name', 'auth', 'size' (None until uploaded)}


def missing(req, *names):
    return reply(400, {'code': 'InvalidParameter', 'message': 'missing ' + ', '.join(n for n in names if not req.param(n))})


@route('GET', HOST, r'/d/aliyun/vod/createuploadvideo')
def create_upload_video(req):
    title, name = req.param('title'), req.param('name')
    if not title or not name:
        return missing(req, 'title', 'name')
    if '/' in name:
        return reply(400, {'code': 'InvalidParameter', 'message': 'name is a file name'})
    video_id = uuid.uuid4().hex
    with LOCK:
        VIDEOS[video_id] = {'title': title, 'name': name, 'auth': secrets.token_hex(16), 'size': None}
        auth = VIDEOS[video_id]['auth']
    return reply(200, {'data': {'VideoId': video_id, 'UploadAuth': auth,
                                'UploadAddress': 'https://vod.example/media/%s/%s' % (video_id, name)}})


def stored(video_id, name):
    return os.path.join(server.STATE, 'vod', video_id, name)


@route('PUT', HOST, r'/media/([0-9a-f]+)/([^/]+)')
def upload(req, video_id, name):
    with LOCK:
        video = VIDEOS.get(video_id)
        if video is None or video['name'] != name:
            return reply(404, {'code': 'InvalidVideo.NotFound', 'message': video_id})
        if req.headers.get('Authorization') != video['auth']:
            return reply(403, {'code': 'InvalidUploadAuth', 'message': 'the upload auth does not match'})
        os.makedirs(os.path.dirname(stored(video_id, name)), exist_ok=True)
        with open(stored(video_id, name), 'wb') as f:
            f.write(req.body)
        video['size'] = len(req.body)
    return reply(200, {'VideoId': video_id, 'Size': len(req.body), 'MD5': hashlib.md5(req.body).hexdigest()})


@route('GET', HOST, r'/d/aliyun/vod/getplayinfo')
def play_info(req):
    video_id = req.param('videoId') or ''
    with LOCK:
        video = VIDEOS.get(video_id)
        if video is None:
            return reply(404, {'code': 'InvalidVideo.NotFound', 'message': video_id})
        if video['size'] is None:
            return reply(409, {'code': 'InvalidVideo.NoneStream', 'message': 'nothing uploaded yet'})
        url = 'https://vod.example/media/%s/%s' % (video_id, video['name'])
        return reply(200, {'VideoBase': {'VideoId': video_id, 'Title': video['title'], 'Status': 'Normal'},
                           'PlayInfoList': {'PlayInfo': [{'PlayURL': url, 'Size': video['size'],
                                                          'Format': os.path.splitext(video['name'])[1][1:]}]}})


@route('GET', HOST, r'/media/([0-9a-f]+)/([^/]+)')
def media(req, video_id, name):
    with LOCK:
        video = VIDEOS.get(video_id)
        if video is None or video['name'] != name or video['size'] is None:
            return reply(404, {'code': 'InvalidVideo.NotFound', 'message': video_id})
        with open(stored(video_id, name), 'rb') as f:
            return reply(200, f.read(), ctype='video/mp4')
