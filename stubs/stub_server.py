"""Local stub server for tests of the lock-screen news app.

It replaces three servers that cannot be had here:
  - the news API server          POST /api...     (acts 10101-10303)
  - the service SDK server       POST /service... (acts 1000101-1000103)
  - the update-file download server   GET /files/<name> (honours Range)
For tests it also shows what it received: GET /stored (stored reports, in
arrival order) and GET /requests (every news/service request: act and data).

Answers come from news.json, categories.json, version.json and files/ in this
script's folder, or from the state kept in memory.

Usage: python3 stubs/stub_server.py --port N
"""
import argparse
import json
import os
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return json.load(f)


NEWS = load('news.json')
CATEGORIES = load('categories.json')
VERSION = load('version.json')
LIST_KEYS = ('id', 'title', 'description', 'url', 'source', 'publish_date')
SUCCESS, INVALID_ACTION, PARAMETER_ERROR, NO_DATA = 0, 1, 2, 10003

lock = threading.Lock()
cursors = {}       # imei -> position of the next unseen news item (10101)
last_detail = {}   # imei -> index of the news item last answered by 10201
stored = []        # reports, in arrival order
request_log = []   # every news/service request


def paging(data, items):
    data = data or {}
    return data.get('offset') or 0, data.get('count', len(items)) or 0


def news_list(h, env, data):
    offset, count = paging(data, NEWS)
    start = cursors.get(env.get('imei'), 0)
    cursors[env.get('imei')] = start + count
    items = [NEWS[(start + offset + i) % len(NEWS)] for i in range(count)]
    return SUCCESS, [{k: item.get(k) for k in LIST_KEYS} for item in items]


def categories(h, env, data):
    offset, count = paging(data, CATEGORIES)
    return SUCCESS, CATEGORIES[offset:offset + count]


def news_detail(h, env, data):
    key = env.get('imei')
    news_id = (data or {}).get('id')
    if news_id is None:
        index = (last_detail.get(key, -1) + 1) % len(NEWS)
    else:
        index = next((i for i, n in enumerate(NEWS) if n['id'] == news_id), None)
        if index is None:
            return NO_DATA, None
    last_detail[key] = index
    return SUCCESS, NEWS[index]


def store(h, env, data):
    envelope = {k: v for k, v in env.items() if k != 'data'}
    stored.append({'act': env['act'], 'envelope': envelope, 'data': data})
    return SUCCESS, None


def version(h, env, data):
    host = h.headers.get('Host') or '127.0.0.1:%d' % h.server.server_port
    return SUCCESS, dict(VERSION, download_url='http://%s/files/newslock-update.apk' % host)


ACTS = {
    'news': {10101: news_list, 10102: categories, 10201: news_detail,
             10301: store, 10302: store, 10303: store},
    'service': {1000101: version, 1000102: store, 1000103: store},
}


class Handler(BaseHTTPRequestHandler):

    def send(self, status, body, content_type='application/json; charset=utf-8', headers=()):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False).encode('utf-8'))

    def reply(self, code, result=None):
        answer = {'code': code}
        if result is not None:
            answer['data'] = json.dumps(result, ensure_ascii=False)
        self.send_json(answer)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        path = urlsplit(self.path).path
        api = 'news' if path.startswith('/api') else 'service' if path.startswith('/service') else None
        if api is None:
            return self.send(404, b'', 'text/plain')
        try:
            env = json.loads(body.decode('utf-8'))
            data = json.loads(env['data']) if env.get('data') else None
            if not isinstance(data, (dict, type(None))):
                raise ValueError('data is not an object')
        except (ValueError, TypeError, AttributeError):
            return self.reply(PARAMETER_ERROR)
        with lock:
            request_log.append({'act': env.get('act'), 'data': data})
            act = ACTS[api].get(env.get('act'))
            if act is None:
                return self.reply(INVALID_ACTION)
            code, result = act(self, env, data)
        self.reply(code, result)

    def do_GET(self):
        path = urlsplit(self.path).path
        with lock:
            if path == '/stored':
                return self.send_json(stored)
            if path == '/requests':
                return self.send_json(request_log)
        name = os.path.basename(path[len('/files/'):]) if path.startswith('/files/') else ''
        file = os.path.join(HERE, 'files', name)
        if not name or not os.path.isfile(file):
            return self.send(404, b'', 'text/plain')
        with open(file, 'rb') as f:
            blob = f.read()
        size = len(blob)
        m = re.fullmatch(r'bytes=(\d+)-(\d*)', self.headers.get('Range', '').strip())
        if m is None or (m[2] and int(m[2]) < int(m[1])):
            return self.send(200, blob, 'application/octet-stream', [('Accept-Ranges', 'bytes')])
        start, end = int(m[1]), min(int(m[2] or size - 1), size - 1)
        if start >= size:
            return self.send(416, b'', 'text/plain', [('Content-Range', 'bytes */%d' % size)])
        self.send(206, blob[start:end + 1], 'application/octet-stream',
                  [('Content-Range', 'bytes %d-%d/%d' % (start, end, size)), ('Accept-Ranges', 'bytes')])


def main():
    parser = argparse.ArgumentParser(description='Stub news/service/download server.')
    parser.add_argument('--port', type=int, required=True)
    server = ThreadingHTTPServer(('127.0.0.1', parser.parse_args().port), Handler)
    print('stub listening on 127.0.0.1:%d' % server.server_port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
