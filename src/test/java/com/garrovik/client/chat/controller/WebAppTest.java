/*
 * Base for the controller tests. Spring's runner loads the app's chat-servlet.xml into a web
 * application context, and a MockMvc built over it before each test sends requests through that
 * dispatcher configuration. Two helpers post the login form, one for a given session and password,
 * the other in a new session with the password userName + "-pass".
 */
package com.garrovik.client.chat.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** Runs requests through the app's own dispatcher configuration; logins need the chat server. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/chat-servlet.xml")
public abstract class WebAppTest {

	@Autowired
	WebApplicationContext context;

	MockMvc mvc;

	@Before
	public void setUpMvc() {
		// JUnit 4 runs this superclass @Before ahead of subclass ones, so their setup, such as
		// logging in, already has mvc.
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
	}

	ResultActions login(MockHttpSession session, String userName, String password) throws Exception {
		// The login parameter accompanies the credentials in each submission.
		return mvc.perform(post("/login.htm").session(session).param("login", "Log in")
				.param("userName", userName).param("password", password));
	}

	/** Logs in one of the users that stubs/start-servers.sh registers. */
	MockHttpSession login(String userName) throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The outcome is not checked; a failed login leaves the session without a chatFrame.
		login(session, userName, userName + "-pass");
		return session;
	}
}
