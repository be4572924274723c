-- Stand-in for the user search service (jabber:iq:search) that ChatPageController asks at
-- search.chat.example: Debian's prosody has none. It answers the search form and lists the
-- server's accounts whose user name contains the search text.
local st = require "util.stanza";
local usermanager = require "core.usermanager";
local dataforms = require "util.dataforms";

local search_host = module:get_option_string("search_host");

local search_form = dataforms.new {
	title = "User search";
	{ name = "FORM_TYPE", type = "hidden", value = "jabber:iq:search" };
	{ name = "search", type = "text-single", label = "Search" };
	{ name = "Username", type = "boolean", label = "Username", value = true };
	{ name = "Name", type = "boolean", label = "Name", value = true };
	{ name = "Email", type = "boolean", label = "Email", value = true };
};

module:hook("iq/host", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza:get_child("query", "jabber:iq:search");
	if not query then return; end
	if stanza.attr.type == "get" then
		origin.send(st.reply(stanza):query("jabber:iq:search"):add_child(search_form:form()));
		return true;
	end
	local text = search_form:data(query:get_child("x", "jabber:x:data")).search or "";
	local reply = st.reply(stanza):query("jabber:iq:search")
		:tag("x", { xmlns = "jabber:x:data", type = "result" })
		:tag("reported"):tag("field", { var = "jid", type = "jid-single", label = "JID" }):up():up();
	for username in usermanager.users(search_host) do
		if username:find(text:lower(), 1, true) then
			reply:tag("item"):tag("field", { var = "jid" }):text_tag("value", username .. "@" .. search_host):up():up();
		end
	end
	origin.send(reply);
	return true;
end);
