#!/usr/bin/env bash
# Installs (from Debian) and starts the two servers the app needs on this machine; they are not the
# project's code: prosody, the XMPP chat server, with stubs/prosody.cfg.lua, and MariaDB for the
# clientdata servlet. Registers the users for trying the app. Running it twice is harmless.
set -e
cd "$(dirname "$0")/.."
missing=""
command -v prosody >/dev/null || missing="$missing prosody"
command -v mariadbd >/dev/null || missing="$missing mariadb-server"
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

# The app connects to host chat.example: point it at this machine.
grep -qE '\schat\.example(\s|$)' /etc/hosts || echo "127.0.0.1 chat.example" >> /etc/hosts

if ! pgrep -f stubs/prosody.cfg.lua >/dev/null; then
  service prosody stop >/dev/null 2>&1 || true
  mkdir -p /var/lib/prosody /var/log/prosody
  setsid prosody --config stubs/prosody.cfg.lua -F >/dev/null 2>&1 < /dev/null &
fi
for i in $(seq 1 30); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
  sleep 1
done
for user in alice bob carol; do
  prosodyctl --config stubs/prosody.cfg.lua register "$user" chat.example "${user}-pass"
done

mysqladmin ping >/dev/null 2>&1 || service mariadb start
# The servlet logs in as root with an empty password over TCP; Debian's root uses the unix socket only.
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('')"
mariadb < src/main/sql/betaar3.sql
