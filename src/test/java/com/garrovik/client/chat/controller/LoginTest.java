package com.garrovik.client.chat.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** The login page through the app's own dispatcher configuration; the last two tests need the chat server. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/chat-servlet.xml")
public class LoginTest {

	static final String LOGIN_VIEW = "/WEB-INF/jsp/login.jsp";

	@Autowired
	WebApplicationContext context;

	MockMvc mvc;

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	@Test
	public void formShownUntilSubmittedAndEmptyFieldsRefused() throws Exception {
		mvc.perform(get("/login.htm")).andExpect(forwardedUrl(LOGIN_VIEW));
		mvc.perform(post("/login.htm").param("login", "Log in").param("userName", "alice").param("password", " "))
				.andExpect(forwardedUrl(LOGIN_VIEW))
				.andExpect(request().attribute("error", "Either username or password is empty"));
	}

	@Test
	public void wrongPasswordRefused() throws Exception {
		mvc.perform(post("/login.htm").param("login", "Log in").param("userName", "alice").param("password", "wrong"))
				.andExpect(forwardedUrl(LOGIN_VIEW))
				.andExpect(request().attribute("error", "Ding. Bad luck. Login failed. UserName or password may be wrong."));
	}

	@Test
	public void rightPasswordOpensChatAndStaysLoggedIn() throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/login.htm").session(session).param("login", "Log in")
				.param("userName", "alice").param("password", "alice-pass"))
				.andExpect(forwardedUrl("/WEB-INF/jsp/chat.jsp"));
		assertEquals("alice", session.getAttribute("userName"));
		assertNotNull(session.getAttribute("chatFrame"));
		mvc.perform(get("/login.htm").session(session)).andExpect(forwardedUrl("/WEB-INF/jsp/chat.jsp"));
		mvc.perform(get("/logout.htm").session(session));
	}
}
