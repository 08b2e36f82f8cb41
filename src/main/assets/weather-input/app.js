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

// <session>/search?q= and <session>/children?parent= list regions; <session>/select takes
// {"code": ...} of the chosen one.
function list(route, key, value) {
  fetch(sessionPath + route + '?' + key + '=' + encodeURIComponent(value)).then(function (response) {
    return readMessage(response).then(function (json) {
      if (!response.ok) throw new Error(json.message || response.status);
      var results = document.getElementById('results');
      results.textContent = '';
      (json.results || []).forEach(function (region) {
        var item = document.createElement('li');
        var pick = document.createElement('button');
        pick.textContent = region.path || region.name || region.code;
        pick.addEventListener('click', function () { select(region.code); });
        item.appendChild(pick);
        var more = document.createElement('button');
        more.textContent = '下级 / Districts';
        more.addEventListener('click', function () { list('children', 'parent', region.code); });
        item.appendChild(more);
        results.appendChild(item);
      });
      if (!results.children.length) results.textContent = '没有结果 / No results';
    });
  }).catch(function (error) { status(error.message); });
}
function select(code) {
  fetch(sessionPath + 'select', {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ code: code })
  }).then(function (response) {
    return readMessage(response).then(function (json) {
      status(response.ok ? '已发送，请在电视确认 / Sent. Confirm on the TV.' : (json.message || response.status));
    });
  }).catch(function () { status('发送失败 / Send failed'); });
}
document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('search').addEventListener('click', function () {
    list('search', 'q', document.getElementById('query').value.trim());
  });
});
