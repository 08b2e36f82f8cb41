#!/usr/bin/env python3
"""Stand-in for the remote HTTPS release hosts (update manifest and APKs, optional components,
icon library). It is NOT those hosts: it serves files from a local directory over HTTPS on
127.0.0.7:443 with the test certificate in src/test/resources/tls, the way the app's mirror setting
reaches a mirror: the app asks for https://127.0.0.7/<full release URL>, and the file is looked up
under <root>/<release URL without "https://">. Range requests get 206, as the release hosts give.

Runs point the app at it with -Dquiettv.mirror=https://127.0.0.7/ and trust the test certificate
(-Djavax.net.ssl.trustStore=src/test/resources/tls/local-feeds.p12 -Djavax.net.ssl.trustStorePassword=changeit).

  serve_feeds.py serve ROOT              serve ROOT until interrupted (make_feeds.py fills one)
  serve_feeds.py sign KEY KEYID IN OUT   wrap the JSON payload IN into a signed envelope OUT with
                                         the test key src/test/resources/keys/KEY-private.pk8
                                         (KEY: updates, components, icon-library)
"""
import http.server
import os
import re
import ssl
import subprocess
import sys
import json

HERE = os.path.dirname(os.path.abspath(__file__))
RESOURCES = os.path.join(HERE, '..', '..', 'src', 'test', 'resources')


def serve(root):
    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            url = self.path.split('?', 1)[0].lstrip('/')
            url = re.sub(r'^https:/+', '', url)
            path = os.path.realpath(os.path.join(root, url))
            if not path.startswith(os.path.realpath(root) + os.sep) or not os.path.isfile(path):
                self.send_error(404)
                return
            with open(path, 'rb') as f:
                body = f.read()
            start, status = 0, 200
            match = re.fullmatch(r'bytes=(\d+)-', self.headers.get('Range', ''))
            if match:
                start = int(match.group(1))
                if start >= len(body):
                    self.send_response(416)
                    self.send_header('Content-Length', '0')
                    self.end_headers()
                    return
                status = 206
            self.send_response(status)
            self.send_header('Content-Type', 'application/octet-stream')
            self.send_header('Content-Length', str(len(body) - start))
            if status == 206:
                self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, len(body) - 1, len(body)))
            self.end_headers()
            self.wfile.write(body[start:])

    server = http.server.ThreadingHTTPServer(('127.0.0.7', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(RESOURCES, 'tls', 'local-feeds.pem'))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


def sign(key, key_id, source, target):
    with open(source, 'rb') as f:
        payload = json.dumps(json.load(f), ensure_ascii=False, separators=(',', ':')).encode('utf-8')
    der = os.path.join(RESOURCES, 'keys', key + '-private.pk8')
    signature = subprocess.run(['openssl', 'pkeyutl', '-sign', '-inkey', der, '-keyform', 'DER',
                                '-rawin', '-digest', 'sha256', '-pkeyopt', 'rsa_padding_mode:pkcs1'],
                               input=payload, capture_output=True, check=True).stdout
    with open(target, 'w') as f:
        json.dump({'keyId': key_id, 'payload': payload.hex(), 'signature': signature.hex()}, f)


if __name__ == '__main__':
    if len(sys.argv) == 3 and sys.argv[1] == 'serve':
        serve(sys.argv[2])
    elif len(sys.argv) == 6 and sys.argv[1] == 'sign':
        sign(*sys.argv[2:])
    else:
        sys.exit(__doc__)
