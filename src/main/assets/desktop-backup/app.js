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

// <session>/info says whether the TV exports (download) or imports (upload of a .json or .zip).
function onConnected() {
  fetch(sessionPath + 'info').then(function (response) {
    return readMessage(response).then(function (info) {
      if (!response.ok) throw new Error(info.message || response.status);
      if (info.mode === 'export') {
        document.getElementById('info').textContent = info.name + ' (' + info.bytes + ' B)';
        document.getElementById('download').href = sessionPath + 'download';
        show('export', true);
      } else {
        document.getElementById('info').textContent = '最大 / Maximum: ' + info.maximum + ' B';
        show('import', true);
      }
    });
  }).catch(function (error) { status(error.message); });
}
document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('send').addEventListener('click', function () {
    var file = document.getElementById('file').files[0];
    if (!file) return status('请选择备份文件 / Choose a backup file');
    status('正在发送… / Sending…');
    fetch(sessionPath + 'upload', {
      method: 'POST',
      headers: { 'x-file-name': encodeURIComponent(file.name) },
      body: file
    }).then(function (response) {
      return readMessage(response).then(function (json) {
        status(response.ok ? '已发送，请在电视确认 / Sent. Confirm on the TV.' : (json.message || response.status));
      });
    }).catch(function () { status('发送失败 / Send failed'); });
  });
});
