-- Stands in for the maker's XMPP server: prosody on loopback, host "203.0.113.1" (a name only).
-- Backend.java fills in the @...@ values and starts prosody with a fresh data folder.
run_as_root = true
data_path = "@DATA@"
certificates = "@DATA@"
plugin_paths = { "@PLUGINS@" }
interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
log = { { levels = { min = "info" }, to = "console" } }

-- No TLS here: Smack 4.0 logs in with PLAIN on the open stream.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

-- Accounts are created by the backend through in-band registration, from loopback only.
allowlist_registration_only = true

-- No modules that send type-normal messages (motd, welcome, announce): the app chokes on them.
modules_enabled = { "roster", "saslauth", "disco", "ping", "register_ibr", "user_account_management", "group_fanout" }
modules_disabled = { "s2s" }

-- Where mod_group_fanout asks for a group's members.
group_backend_url = "@BACKEND@"

VirtualHost "203.0.113.1"
