// Swaps the six-digit code shown on the TV for the session path (POST /connect, body = code).
var sessionPath = null;
function show(id, on) { document.getElementById(id).classList.toggle('hidden', !on); }
function status(text) { document.getElementById('status').textContent = text; }
function readMessage(response) {
  return response.text().then(function (text) {
    try { return JSON.parse(text); } catch (e) { return { message: text }; }
  });
}
function connect() {
  var code = document.getElementById('code').value.trim();
  fetch('/connect', { method: 'POST', headers: { 'Content-Type': 'text/plain' }, body: code })
    .then(function (response) {
      return readMessage(response).then(function (json) {
        if (!response.ok) throw new Error(json.message || response.status);
        sessionPath = json.path;
        show('login', false);
        show('main', true);
        status('');
        if (typeof onConnected === 'function') onConnected();
      });
    })
    .catch(function (error) { status(error.message); });
}
document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('connect').addEventListener('click', connect);
});

// After connecting: <session>/info describes the target, one image goes to <session>/upload.
function onConnected() {
  fetch(sessionPath + 'info').then(function (response) {
    if (response.ok) return response.json().then(function (info) {
      document.getElementById('info').textContent = info.title || info.name || info.label || '';
    });
  }).catch(function () {});
}
function requestId() {
  var bytes = new Uint8Array(16);
  crypto.getRandomValues(bytes);
  return Array.prototype.map.call(bytes, function (b) { return ('0' + b.toString(16)).slice(-2); }).join('');
}
document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('send').addEventListener('click', function () {
    var file = document.getElementById('file').files[0];
    if (!file) return status('请选择图片 / Choose an image');
    status('正在上传… / Uploading…');
    fetch(sessionPath + 'upload', {
      method: 'POST',
      headers: {
        'x-wallpaper-kind': 'image',
        'x-wallpaper-name': encodeURIComponent(file.name),
        'x-wallpaper-request': requestId()
      },
      body: file
    }).then(function (response) {
      return readMessage(response).then(function (json) {
        status(response.ok ? '已发送，请在电视上确认 / Sent. Confirm on the TV.' : (json.message || response.status));
      });
    }).catch(function () { status('上传失败 / Upload failed'); });
  });
});
