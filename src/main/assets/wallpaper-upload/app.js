// Phone side of the TV's wallpaper upload: the six-digit code opens a session path, then one file
// at a time is sent to <session>/upload with its kind, name and a request id.
(function () {
  'use strict';
  var status = document.getElementById('status');
  var scoped = /^\/[a-f0-9]{32}\/$/.test(location.pathname);

  function show(id) { document.getElementById(id).hidden = false; }
  function say(text) { status.textContent = text; }
  function message(response) {
    return response.json().then(function (body) { return body.message || response.status; },
      function () { return String(response.status); });
  }

  if (!scoped) {
    show('connect');
    document.getElementById('code-form').addEventListener('submit', function (event) {
      event.preventDefault();
      var code = document.getElementById('code').value.trim();
      fetch('/connect', { method: 'POST', body: code }).then(function (response) {
        if (!response.ok) return message(response).then(say);
        return response.json().then(function (body) { location.href = body.path; });
      }, function () { say('连接失败 / Connection failed'); });
    });
    return;
  }

  show('upload');
  fetch('info').then(function (response) {
    if (response.ok) return response.json().then(function (info) {
      document.getElementById('info').textContent = info.title || info.name || '';
    });
  }, function () {});

  var input = document.getElementById('file');
  var send = document.getElementById('send');
  var preview = document.getElementById('preview');
  input.addEventListener('change', function () {
    var file = input.files[0];
    send.disabled = !file;
    preview.removeAttribute('src');
    if (file && file.type.indexOf('image/') === 0) preview.src = URL.createObjectURL(file);
  });

  function requestId() {
    var bytes = new Uint8Array(16);
    crypto.getRandomValues(bytes);
    return Array.prototype.map.call(bytes, function (b) { return ('0' + b.toString(16)).slice(-2); }).join('');
  }

  send.addEventListener('click', function () {
    var file = input.files[0];
    if (!file) return;
    send.disabled = true;
    say('正在上传… / Uploading…');
    fetch('upload', {
      method: 'POST',
      headers: {
        'x-wallpaper-kind': file.type.indexOf('video/') === 0 ? 'video' : 'image',
        'x-wallpaper-name': encodeURIComponent(file.name),
        'x-wallpaper-request': requestId()
      },
      body: file
    }).then(function (response) {
      if (response.ok) return say('已发送，请在电视上确认 / Sent. Confirm on the TV.');
      return message(response).then(say);
    }, function () { say('上传失败 / Upload failed'); }).then(function () { send.disabled = false; });
  });
})();
