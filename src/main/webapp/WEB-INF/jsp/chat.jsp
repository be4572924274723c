<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Garrovik chat</title></head>
<body>
<h1>Garrovik chat: ${sessionScope.userName}</h1>
<p><a href="logout.htm">Log out</a></p>

<h2>Contacts</h2>
<ul id="roster"></ul>
<p>Add contact (user name): <input id="contact"> <button onclick="call('addRosterItem', {user: val('contact')})">Add</button></p>

<h2>Chats</h2>
<ul id="chats"></ul>
<p>Start a chat with (user@domain): <input id="invitee"> <button onclick="startChat(val('invitee'))">Start</button></p>
<p>Join room: <input id="room"> <button onclick="call('joinRoom', {room: val('room')})">Join</button></p>

<h2>Messages</h2>
<pre id="log"></pre>
<p>To: <input id="to" size="40"> Message: <input id="message" size="40">
  <button onclick="call('sendIM', {toUser: val('to'), message: val('message')}); log('me', val('message'))">Send</button></p>

<h2>Search users</h2>
<p><input id="srch"> <button onclick="search()">Search</button></p>
<ul id="found"></ul>

<script>
function val(id) { return document.getElementById(id).value; }

function call(action, params) {
  return fetch(action + '.htm?' + new URLSearchParams(params));
}

function xml(response) {
  return response.text().then(function (text) {
    return new DOMParser().parseFromString(text, 'text/xml');
  });
}

// a chat is keyed by the other side's full JID (name@domain/Smack) or by a room's name
function startChat(user) {
  if (user.indexOf('/') < 0) { user = user + '/Smack'; }
  call('inviteToChat', {toUser: user});  // the next poll lists the new chat
  document.getElementById('to').value = user;
}

function item(listId, text, buttons) {
  var li = document.createElement('li');
  li.textContent = text + ' ';
  buttons.forEach(function (b) {
    var button = document.createElement('button');
    button.textContent = b[0];
    button.onclick = function () { b[1](li); };
    li.appendChild(button);
  });
  document.getElementById(listId).appendChild(li);
}

function addChat(key) {
  item('chats', key, [
    ['Talk', function () { document.getElementById('to').value = key; }],
    ['End', function (li) { call('endChat', {user: key.split('@')[0]}); li.remove(); }]]);
  document.getElementById('to').value = key;
}

function log(from, text) {
  document.getElementById('log').textContent += from + ': ' + text + '\n';
}

function poll(first) {
  call('receiveIM', first ? {sp: 'true'} : {}).then(xml).then(function (doc) {
    var roster = doc.getElementsByTagName('roster');
    if (roster.length > 0) { document.getElementById('roster').innerHTML = ''; }
    Array.prototype.forEach.call(roster, function (r) {
      var name = r.getElementsByTagName('name')[0].textContent;
      item('roster', name + ' (' + r.getElementsByTagName('status')[0].textContent + ')', [
        ['Chat', function () { startChat(name); }],
        ['Remove', function (li) { call('removeRosterItem', {user: name.split('@')[0]}); li.remove(); }]]);
    });
    Array.prototype.forEach.call(doc.getElementsByTagName('chat'), function (c) { addChat(c.textContent); });
    Array.prototype.forEach.call(doc.getElementsByTagName('message'), function (m) {
      var parts = new DOMParser().parseFromString('<m>' + m.textContent + '</m>', 'text/xml');
      log(parts.getElementsByTagName('from')[0].textContent, parts.getElementsByTagName('string')[0].textContent);
    });
    poll(false);
  }).catch(function () { setTimeout(poll, 3000); });
}

function search() {
  call('searchUser', {srch: val('srch')}).then(xml).then(function (doc) {
    document.getElementById('found').innerHTML = '';
    Array.prototype.forEach.call(doc.getElementsByTagName('jid'), function (j) {
      item('found', j.textContent, [
        ['Chat', function () { startChat(j.textContent); }],
        ['Add', function () { call('addRosterItem', {user: j.textContent.split('@')[0]}); }]]);
    });
  });
}

poll(true);
</script>
</body>
</html>
