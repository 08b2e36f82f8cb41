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

// <session>/files lists what the TV offers, <session>/file/<name> downloads one, and
// <session>/upload takes one file (x-file-name, exact Content-Length, at most 200 MB).
function onConnected() { loadFiles(); }
function loadFiles() {
  fetch(sessionPath + 'files').then(function (response) {
    return readMessage(response).then(function (json) {
      if (!response.ok) throw new Error(json.message || response.status);
      var list = document.getElementById('files');
      list.textContent = '';
      (json.files || []).forEach(function (file) {
        var item = document.createElement('li');
        var link = document.createElement('a');
        var name = file.id || file.name;
        link.href = sessionPath + 'file/' + encodeURIComponent(name);
        link.textContent = (file.name || name) + (file.bytes != null ? ' (' + file.bytes + ' B)' : '');
        item.appendChild(link);
        list.appendChild(item);
      });
      if (!list.children.length) list.textContent = '暂无文件 / No files';
    });
  }).catch(function (error) { status(error.message); });
}
document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('refresh').addEventListener('click', loadFiles);
  document.getElementById('send').addEventListener('click', function () {
    var file = document.getElementById('file').files[0];
    if (!file) return status('请选择文件 / Choose a file');
    status('正在发送… / Sending…');
    fetch(sessionPath + 'upload', {
      method: 'POST',
      headers: { 'x-file-name': encodeURIComponent(file.name) },
      body: file
    }).then(function (response) {
      return readMessage(response).then(function (json) {
        status(response.ok ? '已发送 / Sent: ' + (json.name || file.name) : (json.message || response.status));
      });
    }).catch(function () { status('发送失败 / Send failed'); });
  });
});
