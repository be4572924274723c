/*
 * Checks the login flow through MockMvc. It shows the form until a submission and refuses blank
 * fields and a wrong password. A right password puts the user name and chat framework in the
 * session and keeps login.htm on the chat view until logout. The wrong-password case also counts
 * Smack reader threads to check that the failed connection is closed.
 */
package com.garrovik.client.chat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class LoginTest extends WebAppTest {

	static final String LOGIN_VIEW = "/WEB-INF/jsp/login.jsp";

	static final String CHAT_VIEW = "/WEB-INF/jsp/chat.jsp";

	@Test
	public void formShownUntilSubmittedAndEmptyFieldsRefused() throws Exception {
		mvc.perform(get("/login.htm")).andExpect(forwardedUrl(LOGIN_VIEW));
		// A password of a single space counts as empty.
		login(new MockHttpSession(), "alice", " ").andExpect(forwardedUrl(LOGIN_VIEW))
				.andExpect(request().attribute("error", "Either username or password is empty"));
	}

	@Test
	public void wrongPasswordRefusedAndDisconnected() throws Exception {
		// Counting first makes threads from other open connections not count against this test.
		int readers = smackReaders();
		login(new MockHttpSession(), "alice", "wrong").andExpect(forwardedUrl(LOGIN_VIEW))
				.andExpect(request().attribute("error", "Ding. Bad luck. Login failed. UserName or password may be wrong."));
		// Waits up to 50 × 100 ms = 5 s, since the reader thread may end after the response is
		// returned.
		for (int i = 0; i < 50 && smackReaders() > readers; i++) {
			Thread.sleep(100);
		}
		assertTrue(smackReaders() <= readers);
	}

	/** Each open chat server connection runs one Smack packet reader thread. */
	static int smackReaders() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getName().startsWith("Smack Packet Reader")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void rightPasswordOpensChatAndStaysLoggedIn() throws Exception {
		MockHttpSession session = new MockHttpSession();
		login(session, "alice", "alice-pass").andExpect(forwardedUrl(CHAT_VIEW));
		assertEquals("alice", session.getAttribute("userName"));
		assertNotNull(session.getAttribute("chatFrame"));
		// With the session still logged in, a plain visit skips the form.
		mvc.perform(get("/login.htm").session(session)).andExpect(forwardedUrl(CHAT_VIEW));
		mvc.perform(get("/logout.htm").session(session)).andExpect(forwardedUrl(LOGIN_VIEW))
				.andExpect(request().attribute("error", "Surprise !! You are logged out."));
		// After logout the same session gets the form again.
		mvc.perform(get("/login.htm").session(session)).andExpect(forwardedUrl(LOGIN_VIEW));
	}
}
