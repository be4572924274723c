-- Settings for Debian's prosody, the XMPP chat server the app talks to on this machine
-- (started by stubs/start-servers.sh); not the project's code. Smack 3.2.1 speaks neither TLS
-- with a self-signed certificate nor SCRAM, hence plain sign-in without encryption.
run_as_root = true
data_path = "/var/lib/prosody"
plugin_paths = { ENV_PWD .. "/stubs" } -- the start script runs it from the project root
log = { info = "/var/log/prosody/garrovik.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "roster", "saslauth", "disco" }
modules_disabled = { "s2s" }

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
	muc_room_locking = false

Component "search.chat.example" "usersearch"
	search_host = "chat.example"
