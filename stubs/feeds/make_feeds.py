#!/usr/bin/env python3
"""Fills a directory for serve_feeds.py with sample release-host content, signed with the test keys:

  <root>/raw.githubusercontent.com/example-owner/quiet-tv/main/updates/updates.json   update manifest
  <root>/github.com/example-owner/quiet-tv/releases/download/v2.1.0/QuietTV-2.1.0.apk  its "APK" (a zip)
  <root>/downloads.example/.../weather-v1.0.0/QuietTV_components.json    weather component manifest
  <root>/downloads.example/.../v2.0.0/QuietTV_components.json            remote-node component manifest
  <root>/github.com/example-dev/...                                      the component zips
  <root>/raw.githubusercontent.com/sample-dev/quiet-tv-icons/main/...    icon library feed and PNGs

The remote-node zip carries the native stand-in built by stubs/native/build.sh for this machine.
Usage: make_feeds.py ROOT [VERSION_NAME] (VERSION_NAME is the installed build's, default 2.0.6).
"""
import hashlib
import io
import json
import os
import struct
import subprocess
import sys
import tempfile
import zipfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from serve_feeds import RESOURCES  # noqa: E402


def sha(data):
    return hashlib.sha256(data).hexdigest()


def png(width, height, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def envelope(key, key_id, payload):
    data = json.dumps(payload, ensure_ascii=False, separators=(',', ':')).encode('utf-8')
    der = os.path.join(RESOURCES, 'keys', key + '-private.pk8')
    signature = subprocess.run(['openssl', 'pkeyutl', '-sign', '-inkey', der, '-keyform', 'DER', '-rawin',
                                '-digest', 'sha256', '-pkeyopt', 'rsa_padding_mode:pkcs1'],
                               input=data, capture_output=True, check=True).stdout
    return json.dumps({'keyId': key_id, 'payload': data.hex(), 'signature': signature.hex()}).encode('utf-8')


def put(root, url, data):
    path = os.path.join(root, url.split('://', 1)[1])
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def zipped(files):
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        for name, data in files.items():
            z.writestr(name, data)
    return out.getvalue()


def component(component_id, version, abi, min_sdk, url, files):
    archive = zipped(files)
    artifact = {'id': component_id, 'target': 'tv', 'version': version, 'abi': abi, 'minSdk': min_sdk,
                'hostApi': 1, 'bytes': len(archive), 'expandedBytes': sum(len(d) for d in files.values()),
                'sha256': sha(archive), 'url': url,
                'files': [{'name': n, 'sha256': sha(d), 'bytes': len(d)} for n, d in files.items()]}
    return artifact, archive


def main(root, installed='2.0.6'):
    major, minor, patch = (int(p) for p in installed.split('.'))
    newer = '%d.%d.%d' % (major, minor + 1, 0)
    # Self-update: one release newer than the installed build.
    apk_url = 'https://github.com/example-owner/quiet-tv/releases/download/v%s/QuietTV-%s.apk' % (newer, newer)
    apk = zipped({'AndroidManifest.xml': b'\0' * 64, 'classes.dex': b'dex\n035\0'})
    signer = os.environ.get('QUIET_SIGNER_SHA256', sha(b'quiet-tv test signer certificate'))
    release = {'versionName': newer, 'channel': 'stable', 'features': ['Sample release from the local feed'],
               'fixes': ['None'], 'artifacts': [{
                   'id': 'tv-standard', 'packageName': 'home.quiet.tv', 'versionCode': 10200, 'url': apk_url,
                   'bytes': len(apk), 'sha256': sha(apk), 'signerSha256': [signer], 'minSdk': 21, 'abis': [],
                   'compatibility': 'standard', 'homeMode': 'standard'}]}
    put(root, 'https://raw.githubusercontent.com/example-owner/quiet-tv/main/updates/updates.json',
        envelope('updates', 'quiettv-update-1', {'schemaVersion': 1, 'revision': 1, 'releases': [release]}))
    put(root, apk_url, apk)

    # Optional components.
    weather_url = 'https://github.com/example-dev/quiet-tv-components/releases/download/weather-v1.0.0/weather-1.0.0.zip'
    weather, weather_zip = component('weather', '1.0.0', 'universal', 21, weather_url,
                                     {'materials.bin': bytes(range(256)) * 16, 'clouds.bin': b'\x7f' * 4096})
    put(root, weather_url, weather_zip)
    put(root, 'https://downloads.example/quiet-tv-components/releases/download/weather-v1.0.0/QuietTV_components.json',
        envelope('components', 'quiettv-components-1', {'schema': 1, 'revision': 1, 'artifacts': [weather]}))
    with tempfile.TemporaryDirectory() as native:
        subprocess.run(['sh', os.path.join(HERE, '..', 'native', 'build.sh'), native], check=True, capture_output=True)
        with open(os.path.join(native, 'libquietremote.so'), 'rb') as f:
            library = f.read()
    node_url = 'https://github.com/example-dev/quiet-tv/releases/download/v2.0.0/tailscale-1.0.0.zip'
    node, node_zip = component('tailscale', '1.0.0', 'arm64-v8a', 26, node_url, {'libquietremote.so': library})
    put(root, node_url, node_zip)
    put(root, 'https://downloads.example/quiet-tv/releases/download/v2.0.0/QuietTV_components.json',
        envelope('components', 'quiettv-components-1', {'schema': 1, 'revision': 1, 'artifacts': [node]}))

    # Icon library: one online set with a rectangle icon and its thumbnail.
    base = 'https://raw.githubusercontent.com/sample-dev/quiet-tv-icons/main/'
    image, thumb = png(720, 405, (0x2e, 0x7d, 0xd1)), png(320, 180, (0x2e, 0x7d, 0xd1))
    icon_path, thumb_path = 'images/tv-remote/v1/icons/rect-icon.png', 'images/tv-remote/v1/thumbnails/rect-icon.png'
    put(root, base + icon_path, image)
    put(root, base + thumb_path, thumb)
    feed = {'version': 2, 'revision': 2, 'styles': [{'id': 'flat', 'name': '扁平化', 'nameEn': 'Flat'}],
            'items': [{'id': 'tv-remote', 'name': '遥控器', 'nameEn': 'Remote', 'style': 'flat',
                       'source': 'sample artwork', 'variants': [{
                           'shape': 'rectangle', 'form': 'icon',
                           'image': {'path': icon_path, 'bytes': len(image), 'sha256': sha(image)},
                           'thumbnail': {'path': thumb_path, 'bytes': len(thumb), 'sha256': sha(thumb)}}]}]}
    put(root, base + 'latest.signed.json', envelope('icon-library', 'quiettv-icons-1', feed))


if __name__ == '__main__':
    if len(sys.argv) not in (2, 3):
        sys.exit(__doc__)
    main(*sys.argv[1:])
