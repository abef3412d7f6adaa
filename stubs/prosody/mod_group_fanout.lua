-- Stands in for the maker's server-side group chat (ref chat §1.6): a type "groupchat" message to
-- <groupid>@host (group ids start with g, team ids with t) goes to every other member the backend
-- lists, as a "chat" copy from the sender with the subject GROUPCHAT|<groupid>|<sender>, and the group
-- acknowledges it to the sender with a receipt. Non-members get an error.
local http = require "net.http";
local json = require "util.json";
local urlencode = require "util.http".urlencode;
local jid_split = require "util.jid".split;
local st = require "util.stanza";

local backend = module:get_option_string("group_backend_url");

module:hook("message/bare", function(event)
	local stanza = event.stanza;
	local gid, host = jid_split(stanza.attr.to);
	if stanza.attr.type ~= "groupchat" or not gid or not gid:match("^[gt]") then
		return;
	end
	local sender = jid_split(stanza.attr.from);
	http.request(backend .. "groupuserInterface", {
		body = "groupid=" .. urlencode(gid);
		headers = { ["Content-Type"] = "application/x-www-form-urlencoded" };
	}, function(body, code)
		local ok, reply = pcall(json.decode, body);
		local members = {};
		if code == 200 and ok and type(reply) == "table" and reply.result == "S" then
			for _, row in ipairs(reply.rows) do
				members[tostring(row.userid):lower()] = true;
			end
		end
		if not members[sender] then
			module:send(st.error_reply(stanza, "cancel", "forbidden"));
			return;
		end
		for member in pairs(members) do
			if member ~= sender then
				local copy = st.clone(stanza);
				copy.attr.type, copy.attr.to = "chat", member .. "@" .. host;
				copy:maptags(function(tag)
					if tag.name == "subject" or tag.name == "request" and tag.attr.xmlns == "urn:xmpp:receipts" then
						return nil;
					end
					return tag;
				end);
				copy:tag("subject"):text("GROUPCHAT|" .. gid .. "|" .. sender):up();
				module:send(copy);
			end
		end
		module:send(st.message({ from = stanza.attr.to, to = stanza.attr.from })
			:tag("received", { xmlns = "urn:xmpp:receipts", id = stanza.attr.id }));
	end);
	return true;
end, 10);
