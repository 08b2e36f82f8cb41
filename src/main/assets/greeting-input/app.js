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

// <session>/draft gives the TV's current text; <session>/text takes {"text": ...} once.
function onConnected() {
  fetch(sessionPath + 'draft').then(function (response) {
    return readMessage(response).then(function (json) {
      if (response.ok) document.getElementById('text').value = json.text || '';
      else status(json.message || response.status);
    });
  }).catch(function () {});
}
document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('send').addEventListener('click', function () {
    fetch(sessionPath + 'text', {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ text: document.getElementById('text').value })
    }).then(function (response) {
      return readMessage(response).then(function (json) {
        status(response.ok ? '已发送，请在电视保存 / Sent. Save it on the TV.' : (json.message || response.status));
      });
    }).catch(function () { status('发送失败 / Send failed'); });
  });
});
