/*
 * Drives the chat controllers through MockMvc for two users, alice and bob, logged in against a
 * running chat server. Setup logs both in and teardown logs both out, so every test starts from
 * fresh sessions. Each action is a GET carrying one user's session, and any reply comes back in
 * the imReceived request attribute. Because messages arrive asynchronously, receiveUntil polls
 * receiveIM.htm and accumulates replies until the expected text shows up. The tests cover two-way
 * chat and its end, a refused blank message, adding and removing a contact, room messages and user
 * search.
 */
package com.garrovik.client.chat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.garrovik.client.chat.framework.ChatFramework;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Chatting between two users logged in through the app, against the chat server. */
public class ChatPageControllerTest extends WebAppTest {

	/**
	 * Full address with the Smack resource, the form in which these users appear as senders.
	 */
	static final String ALICE = "alice@chat.example/Smack";

	static final String BOB = "bob@chat.example/Smack";

	MockHttpSession alice;

	MockHttpSession bob;

	@Before
	public void logIn() throws Exception {
		alice = login("alice");
		bob = login("bob");
	}

	@After
	public void logOut() throws Exception {
		mvc.perform(get("/logout.htm").session(alice));
		mvc.perform(get("/logout.htm").session(bob));
	}

	ChatFramework chatFrame(MockHttpSession session) {
		return (ChatFramework) session.getAttribute("chatFrame");
	}

	/**
	 * Parameters alternate name and value, e.g. ("toUser", BOB) sets toUser to BOB; an odd count
	 * throws on params[i + 1]. Returns null when the action sets no imReceived attribute.
	 */
	Object perform(MockHttpSession session, String action, String... params) throws Exception {
		MockHttpServletRequestBuilder request = get(action).session(session);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request).andReturn().getRequest().getAttribute("imReceived");
	}

	/** Polls receiveIM.htm, as the chat page does, until what it has collected holds the expected text. */
	String receiveUntil(MockHttpSession session, String expected) throws Exception {
		StringBuilder received = new StringBuilder();
		// 20 s deadline with 200 ms between polls allows about 100 polls.
		long end = System.currentTimeMillis() + 20000;
		while (received.indexOf(expected) < 0 && System.currentTimeMillis() < end) {
			received.append(perform(session, "/receiveIM.htm"));
			Thread.sleep(200);
		}
		// Fails with everything collected so far when the deadline passes.
		assertThat(received.toString(), containsString(expected));
		return received.toString();
	}

	@Test
	public void chatBothWaysThenEnd() throws Exception {
		perform(alice, "/inviteToChat.htm", "toUser", BOB);
		receiveUntil(bob, "<chat>" + ALICE + "</chat>");
		perform(alice, "/sendIM.htm", "toUser", BOB, "message", "hello bob");
		// The message arrives XML-escaped inside the reply, hence the &lt; and &gt; in the
		// expected text.
		receiveUntil(bob, "&lt;from&gt;" + ALICE + "&lt;/from&gt;&lt;string&gt; hello bob");
		perform(bob, "/sendIM.htm", "toUser", ALICE, "message", "hello alice");
		receiveUntil(alice, "&lt;from&gt;" + BOB + "&lt;/from&gt;&lt;string&gt; hello alice");

		// endChat takes the bare user name, unlike sendIM's full address.
		perform(alice, "/endChat.htm", "user", "bob");
		receiveUntil(bob, "Closed the chat.");
		// Checks the framework directly: sending to the ended chat returns false.
		assertFalse(chatFrame(alice).sendIM(BOB, "after the end"));
	}

	@Test
	public void emptyMessageNotSent() throws Exception {
		mvc.perform(get("/sendIM.htm").session(alice).param("toUser", BOB).param("message", " "))
				.andExpect(request().attribute("error", "Message not sent"));
	}

	@Test
	public void contactAddedWithStatusThenRemoved() throws Exception {
		// Adding herself must not list alice in her own roster, as checked below.
		perform(alice, "/addRosterItem.htm", "user", "alice");
		perform(alice, "/addRosterItem.htm", "user", "bob");
		// The status shows "available" because no status text was sent.
		String roster = receiveUntil(alice, "<name>bob@chat.example</name><status>available</status>");
		assertThat(roster, not(containsString("<name>alice@chat.example</name>")));
		receiveUntil(bob, "<name>alice@chat.example</name><status>");

		// the server keeps the contact in the roster, with no subscription left either way
		perform(alice, "/removeRosterItem.htm", "user", "bob");
		RosterEntry entry = chatFrame(alice).getConnection().getRoster().getEntry("bob@chat.example");
		// Either the entry is gone or it remains with subscription type none.
		assertTrue(entry == null || entry.getType() == RosterPacket.ItemType.none);
	}

	@Test
	public void roomMessagesReachTheOthers() throws Exception {
		perform(alice, "/joinRoom.htm", "room", "testroom");
		perform(bob, "/joinRoom.htm", "room", "testroom");
		receiveUntil(alice, "<chat>testroom</chat>");
		perform(alice, "/sendIM.htm", "toUser", "testroom", "message", "hello room");
		// Room messages name the room as sender, with the body prefixed by the room address and
		// alice's nickname.
		receiveUntil(bob, "&lt;from&gt;testroom&lt;/from&gt;&lt;string&gt;testroom@conference.chat.example/alicehello room");
	}

	@Test
	public void searchFindsUsersByName() throws Exception {
		assertEquals("<result><user><jid>bob@chat.example</jid></user></result>", perform(alice, "/searchUser.htm", "srch", "bo"));
		// An empty search sets no reply at all.
		assertNull(perform(alice, "/searchUser.htm", "srch", ""));
	}
}
