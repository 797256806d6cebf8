// Phone remote: pairs with the TV's RemoteServer, then sends keys, pointer moves, taps, swipe
// verdicts and wake over the session's WebSocket.
(function () {
  'use strict';

  var REASONS = {
    expired: 'This pairing code has expired. Open the new code shown on the TV.',
    bad_token: 'This pairing code is not valid any more. Open the new code shown on the TV.',
    full: 'Too many phones are paired with this TV already.'
  };
  var PING_MS = 20000;
  var MOVE_SLOP = 8;
  var SWIPE_MIN = 30;
  var LONG_PRESS_MS = 600;

  var statusLine = document.getElementById('status');
  var pairForm = document.getElementById('pair');
  var remote = document.getElementById('remote');
  var who = document.getElementById('who');
  var message = document.getElementById('message');
  var pad = document.getElementById('pad');
  var buttons = remote.querySelectorAll('button');

  var token = new URLSearchParams(location.search).get('t') || '';
  var session = sessionStorage.getItem('welberel-session');
  var socket = null;
  var pingTimer = null;
  var mode = 'trackpad';
  var titleId = '';

  function setStatus(text) { statusLine.textContent = text; }

  function setConnected(on) {
    for (var i = 0; i < buttons.length; i++) buttons[i].disabled = !on;
  }

  function send(envelope) {
    if (socket && socket.readyState === WebSocket.OPEN) socket.send(JSON.stringify(envelope));
  }

  pairForm.addEventListener('submit', function (event) {
    event.preventDefault();
    var name = document.getElementById('name').value;
    setStatus('Pairing…');
    fetch('/pair?t=' + encodeURIComponent(token) + '&name=' + encodeURIComponent(name),
        { headers: { 'X-WelbeRel-Remote': '1' } })
      .then(function (response) { return response.json(); })
      .then(function (reply) {
        if (!reply.ok) {
          setStatus(REASONS[reply.reason] || 'The TV refused to pair.');
          return;
        }
        session = reply.session;
        sessionStorage.setItem('welberel-session', session);
        connect();
      })
      .catch(function () { setStatus('The TV did not answer.'); });
  });

  function connect() {
    var opened = false;
    setStatus('Connecting…');
    socket = new WebSocket('ws://' + location.host + '/ws?s=' + encodeURIComponent(session));
    socket.onopen = function () {
      opened = true;
      pairForm.hidden = true;
      remote.hidden = false;
      setConnected(true);
      setStatus('Connected.');
      pingTimer = setInterval(function () { send({ type: 'ping' }); }, PING_MS);
    };
    socket.onmessage = function (event) {
      var msg;
      try { msg = JSON.parse(event.data); } catch (e) { return; }
      if (msg.type === 'hello') {
        who.textContent = 'You are ' + msg.name + '.';
        return;
      }
      if (typeof msg.titleId === 'string' && msg.titleId) titleId = msg.titleId;
      if (msg.title || msg.text) {
        message.textContent = [msg.title, msg.text].filter(Boolean).join(' — ');
      }
    };
    socket.onclose = function () {
      clearInterval(pingTimer);
      setConnected(false);
      if (!opened) {
        // The TV no longer knows this session: pair again.
        sessionStorage.removeItem('welberel-session');
        pairForm.hidden = false;
        remote.hidden = true;
        setStatus('Not paired. Pair again with the code shown on the TV.');
        return;
      }
      setStatus('Connection to the TV lost. Reload this page to reconnect.');
    };
  }

  remote.addEventListener('click', function (event) {
    var button = event.target.closest('button');
    if (!button || button.disabled) return;
    if (button.dataset.key) {
      send({ type: 'key', key: button.dataset.key });
    } else if (button.id === 'wake') {
      send({ type: 'wake' });
    } else if (button.dataset.mode) {
      mode = button.dataset.mode;
      document.getElementById('trackpad').setAttribute('aria-pressed', String(mode === 'trackpad'));
      document.getElementById('swipe').setAttribute('aria-pressed', String(mode === 'swipe'));
      pad.textContent = mode === 'trackpad'
        ? 'Move a finger here. Tap to click, hold for a long press, tap with two fingers for a right click.'
        : 'Swipe up, down, left or right here to give your verdict.';
      send({ type: 'mode', mode: mode });
    }
  });

  // Pad gestures: pointer moves, taps (one finger left, two fingers right, held long) and swipes.
  var pointers = {};
  var down = 0;
  var most = 0;
  var startX = 0;
  var startY = 0;
  var moved = false;
  var longPressed = false;
  var longTimer = null;

  pad.addEventListener('pointerdown', function (event) {
    pad.setPointerCapture(event.pointerId);
    pointers[event.pointerId] = { x: event.clientX, y: event.clientY };
    down++;
    if (down === 1) {
      most = 1;
      startX = event.clientX;
      startY = event.clientY;
      moved = false;
      longPressed = false;
      longTimer = setTimeout(function () {
        if (!moved && most === 1 && mode === 'trackpad') {
          longPressed = true;
          send({ type: 'tap', button: 'long' });
        }
      }, LONG_PRESS_MS);
    } else {
      most = Math.max(most, down);
    }
  });

  pad.addEventListener('pointermove', function (event) {
    var last = pointers[event.pointerId];
    if (!last) return;
    var dx = event.clientX - last.x;
    var dy = event.clientY - last.y;
    pointers[event.pointerId] = { x: event.clientX, y: event.clientY };
    if (Math.abs(event.clientX - startX) > MOVE_SLOP || Math.abs(event.clientY - startY) > MOVE_SLOP) {
      moved = true;
    }
    if (mode === 'trackpad' && down === 1 && moved && (dx || dy)) {
      send({ type: 'pointer', dx: dx, dy: dy });
    }
  });

  function release(event) {
    if (!pointers[event.pointerId]) return;
    delete pointers[event.pointerId];
    down--;
    if (down > 0) return;
    clearTimeout(longTimer);
    if (mode === 'swipe') {
      var dx = event.clientX - startX;
      var dy = event.clientY - startY;
      if (Math.max(Math.abs(dx), Math.abs(dy)) < SWIPE_MIN) return;
      var dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 'right' : 'left') : (dy > 0 ? 'down' : 'up');
      var verdict = { type: 'verdict', dir: dir };
      if (titleId) verdict.titleId = titleId;
      send(verdict);
    } else if (!moved && !longPressed) {
      send({ type: 'tap', button: most >= 2 ? 'right' : 'left' });
    }
  }
  pad.addEventListener('pointerup', release);
  pad.addEventListener('pointercancel', function (event) {
    if (!pointers[event.pointerId]) return;
    delete pointers[event.pointerId];
    down--;
    clearTimeout(longTimer);
  });

  if (session) connect();
})();
