// Phone side of the TV settings page. The pairing link sets the quiet_phone cookie and sends the
// browser to /#connect=<key>; POST /connect with {"key"} confirms it. GET /settings reads the
// current values and their revision; POST /setting {field, revision, value} changes one.
var current = null;
function status(text) { document.getElementById('status').textContent = text; }
function readJson(response) {
  return response.text().then(function (text) {
    var json;
    try { json = text ? JSON.parse(text) : {}; } catch (e) { json = { message: text }; }
    if (!response.ok) throw new Error(json.message || response.status);
    return json;
  });
}
function connect() {
  var match = /connect=([^&]*)/.exec(location.hash);
  if (!match || !match[1]) return Promise.resolve();
  return fetch('/connect', {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ key: decodeURIComponent(match[1]) })
  }).then(readJson).then(function () { history.replaceState(null, '', '/'); });
}
function load() {
  return fetch('/settings').then(readJson).then(function (settings) {
    current = settings;
    document.getElementById('greeting').value = settings.greeting;
    document.getElementById('brightness').value = settings.brightness;
    document.getElementById('keySounds').checked = settings.keySounds;
    var select = document.getElementById('wallpaper');
    select.textContent = '';
    (settings.wallpapers || []).forEach(function (wallpaper) {
      var option = document.createElement('option');
      option.value = wallpaper.id;
      option.textContent = wallpaper.name;
      select.appendChild(option);
    });
    select.value = settings.wallpaper;
    status('');
  });
}
function change(field, value) {
  return fetch('/setting', {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify({ field: field, revision: current.revision, value: value })
  }).then(readJson).then(function (result) {
    if (result.revision) current.revision = result.revision;
  });
}
function save() {
  var values = {
    greeting: document.getElementById('greeting').value,
    brightness: Number(document.getElementById('brightness').value),
    keySounds: document.getElementById('keySounds').checked,
    wallpaper: document.getElementById('wallpaper').value
  };
  var chain = Promise.resolve();
  Object.keys(values).forEach(function (field) {
    if (values[field] === current[field]) return;
    chain = chain.then(function () { return change(field, values[field]); });
  });
  chain.then(load).then(function () { status('已保存 / Saved'); })
    .catch(function (error) { status(error.message); });
}
document.addEventListener('DOMContentLoaded', function () {
  document.getElementById('save').addEventListener('click', save);
  document.getElementById('reload').addEventListener('click', function () { load().catch(function (e) { status(e.message); }); });
  connect().then(load).catch(function (error) { status(error.message); });
});
// Rename from the TV's rename sheet: its QR link adds &appRename=<package> to the pairing link.
// The new name goes through api/settings (domain "apps", field "renameApp") with the alias the
// TV holds now as expectedAlias; the TV's sheet closes once the name is stored.
var renameTarget = (/[#&]appRename=([^&]*)/.exec(location.hash) || [])[1];
function renameApp() {
  var name = document.getElementById('renameName').value;
  fetch('/api/bootstrap').then(readJson).then(function (state) {
    var app = (state.metadata.apps || []).filter(function (a) { return a.id === renameTarget; })[0];
    if (!app) throw new Error('应用已不可用 / App unavailable');
    return fetch('/api/settings', {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({
        requestId: 'rename-' + Date.now().toString(36), generation: state.generation,
        domain: 'apps', field: 'renameApp', revision: state.revisions.apps,
        value: { package: renameTarget, name: name, expectedAlias: app.customName || '' },
        sequence: (state.lastSequence || 0) + 1
      })
    }).then(readJson);
  }).then(function () { status('名称已更新 / Name saved'); })
    .catch(function (error) { status(error.message); });
}
if (renameTarget) {
  renameTarget = decodeURIComponent(renameTarget);
  document.addEventListener('DOMContentLoaded', function () {
    var form = document.createElement('div');
    var input = document.createElement('input');
    input.id = 'renameName';
    var button = document.createElement('button');
    button.textContent = '重命名 / Rename';
    button.addEventListener('click', renameApp);
    form.appendChild(document.createTextNode(renameTarget + ' '));
    form.appendChild(input);
    form.appendChild(button);
    var main = document.getElementById('main');
    main.hidden = true;
    main.parentNode.insertBefore(form, main);
  });
}
