/*
 * Spring multi-action handlers that drive a per-session XMPP chat through the ChatFramework stored
 * in the session under "chatFrame" at login. Several actions append "@", the server name and
 * "/Smack" to a bare user name, call one framework method, and return null, so no view is
 * rendered. receiveIM and searchUser instead build XML strings, escaped through escapeXml, and
 * hand them to the "imxml" view in the imReceived attribute. receiveIM long-polls for roster,
 * group-chat, new-chat and message updates. logout clears both session keys, so the login
 * controller shows the login page again.
 */
package com.garrovik.client.chat.controller;

import com.garrovik.client.chat.framework.ChatFramework;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class ChatPageController extends MultiActionController implements
		ChatConstants {

	private static final String SEARCH_SERVICE_NAME = "search";

	private static final String ERROR = "error";

	private static final String USER_NAME = "userName";

	private static final String CHAT_FRAME = "chatFrame";

	private static final String SMACK = "/Smack";

	/**
	 * Server domain used in user addresses and, with "search." in front, as the user-search
	 * service address.
	 */
	private static final String MACHINE_NAME = "chat.example";

	public ModelAndView mainPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mv = new ModelAndView("chat");
		return mv;
	}

	public ModelAndView endChat(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ChatFramework cf = (ChatFramework) request.getSession().getAttribute(
				CHAT_FRAME);

		// With no chat framework in the session, the request is ignored.
		if (cf == null) {
			return null;
		}
		String user = request.getParameter("user");
		if (user == null) {
			return null;
		}
		user = user + "@" + MACHINE_NAME + SMACK;
		cf.endChat(user);
		return null;
	}

	public ModelAndView inviteToChat(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ChatFramework cf = (ChatFramework) request.getSession().getAttribute(
				CHAT_FRAME);
		String to = request.getParameter("toUser");
		cf.sendPresence("online");
		cf.inviteToChat(to);
		return null;
	}

	public ModelAndView sendIM(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ChatFramework cf = (ChatFramework) request.getSession().getAttribute(
				CHAT_FRAME);
		String to = request.getParameter("toUser");
		String mess = request.getParameter("message");
		// Whitespace-only values count as empty; in that case nothing is sent and only an error
		// request attribute is set.
		if (isNullOrEmpty(to) || isNullOrEmpty(mess)) {
			request.setAttribute(ERROR, "Message not sent");
			return null;
		}

		cf.sendIM(to, mess);
		return null;
	}

	public ModelAndView receiveIM(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			ChatFramework cf = (ChatFramework) request.getSession()
					.getAttribute(CHAT_FRAME);
			// Holds the last message added during this request, so an immediate repeat from
			// receiveIM ends the draining loop instead of being appended twice.
			String lastMessage = "";
			StringBuilder returnXml = new StringBuilder();
			returnXml.append("<received>");
			// Start time in whole seconds, used for the 30-second polling limit.
			int start = (int) (System.currentTimeMillis() / 1000);
			// Poll for up to 30 seconds or until something has been collected
			while (true) {
				Map<String, MultiUserChat> mucs = cf.getMucs();
				Set<Map.Entry<String, MultiUserChat>> entrySet = mucs.entrySet();
				Iterator<Map.Entry<String, MultiUserChat>> ite = entrySet
						.iterator();
				while (ite.hasNext()) {
					// The dirty flag is set for each group chat, so whenever any group chat
					// exists, the full roster is appended later in the same pass.
					cf.setRosterDirty(true);
					Map.Entry<String, MultiUserChat> entry = ite.next();
					String user = entry.getKey() + SMACK;
					MultiUserChat mc = entry.getValue();
					// The group chat's subject is reported as its status.
					String presence = mc.getSubject();

					returnXml.append("<roster>");
					returnXml.append("<name>").append(escapeXml(user)).append("</name>");
					returnXml.append("<status>").append(escapeXml(presence))
							.append("</status>");
					returnXml.append("</roster>");

				}
				// The roster is written only when flagged dirty, and the flag is then cleared, so
				// later passes skip it unless it is set again.
				if (cf.isRosterDirty()) {
					Collection<RosterEntry> rosterItems = cf.getRosterItems();
					for (RosterEntry re : rosterItems) {
						String user = re.getUser() + SMACK;
						String presence = cf.getPresence(user);

						returnXml.append("<roster>");
						// The name written is the bare user, while presence was looked up with the
						// "/Smack" suffix added.
						returnXml.append("<name>").append(escapeXml(re.getUser()))
								.append("</name>");
						returnXml.append("<status>").append(escapeXml(presence))
								.append("</status>");
						returnXml.append("</roster>");
					}
					cf.setRosterDirty(false);
				}

				String lookForNewChats = cf.lookForNewChats();
				if (lookForNewChats != null) {
					returnXml.append("<chat>").append(escapeXml(lookForNewChats))
							.append("</chat>");
				}
				// Drains queued messages by appending while receiveIM returns a new non-null
				// string, stopping at null or at a repeat of the previous message.
				while (true) {
					String receivedIM = cf.receiveIM();
					if (receivedIM != null) {
						if (!receivedIM.equals(lastMessage)) {
							lastMessage = receivedIM;
							returnXml.append("<message>").append(escapeXml(receivedIM))
									.append("</message>");
							continue;
						}
					}
					break;
				}
				int now = (int) (System.currentTimeMillis() / 1000);
				// Ends the poll once 30 or more seconds have passed since start, even if nothing
				// was collected.
				if ((now - start) >= 30) {
					break;
				}
				// The opening "<received>" tag is 10 characters, and every element appended is at
				// least 13, so a length above 11 means something was collected.
				if (returnXml.length() > 11) {
					break;
				}
				// Waits one second between empty passes so the loop does not spin.
				Thread.sleep(1000);
			}

			// Any sp parameter, whatever its value, re-announces this user as available once
			// polling ends.
			String refresh = request.getParameter("sp");
			if (refresh != null) {
				cf.sendPresence("available");
			}

			returnXml.append("</received>");
			request.setAttribute("imReceived", returnXml.toString());
			return new ModelAndView("imxml");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ModelAndView addRosterItem(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String userName = (String) request.getSession().getAttribute(USER_NAME);
		ChatFramework cf = (ChatFramework) request.getSession().getAttribute(
				CHAT_FRAME);

		String user = request.getParameter("user");
		if (user == null) {
			return null;
		}

		// Subscribing to one's own name is refused, and the request ends without action.
		if (user.equals(userName)) {
			return null;
		}
		String jid = user + "@" + MACHINE_NAME + SMACK;
		cf.subscribe(jid);
		Thread.sleep(2000);
		cf.sendPresence("available");
		return null;
	}

	public ModelAndView logout(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ChatFramework cf = (ChatFramework) request.getSession().getAttribute(
				CHAT_FRAME);
		cf.logout();

		request.getSession().setAttribute(USER_NAME, null);
		request.getSession().setAttribute(CHAT_FRAME, null);
		request.setAttribute(ERROR, "Surprise !! You are logged out.");
		return new ModelAndView("login");
	}

	public ModelAndView removeRosterItem(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ChatFramework cf = (ChatFramework) request.getSession().getAttribute(
				CHAT_FRAME);

		String jid = request.getParameter("user") + "@"+ MACHINE_NAME + SMACK;
		cf.unSubscribe(jid);
		Thread.sleep(2000);
		cf.sendPresence("available");
		return null;
	}

	public ModelAndView joinRoom(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ChatFramework cf = (ChatFramework) request.getSession().getAttribute(
				CHAT_FRAME);
		String room = request.getParameter("room");
		cf.joinMuChat(room);
		return null;
	}

	public ModelAndView searchUser(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ChatFramework cf = (ChatFramework) request.getSession().getAttribute(
				CHAT_FRAME);

		String srch = request.getParameter("srch");
		if (srch == null || srch.equals("")) {
			return null;
		}
		UserSearchManager search = new UserSearchManager(cf.getConnection());
		// The search service is addressed as "search." plus the server name, giving
		// search.chat.example.
		Form searchForm = search.getSearchForm(SEARCH_SERVICE_NAME + "."
				+ MACHINE_NAME);

		searchForm.getFields();

		Form answerForm = searchForm.createAnswerForm();

		// The search text goes in the field named "search", and the Email, Username and Name
		// fields are each answered true.
		answerForm.setAnswer(SEARCH_SERVICE_NAME, srch);
		answerForm.setAnswer("Email", true);
		answerForm.setAnswer("Username", true);
		answerForm.setAnswer("Name", true);

		ReportedData data = search.getSearchResults(answerForm,
				SEARCH_SERVICE_NAME + "." + MACHINE_NAME);

		StringBuffer sb = new StringBuffer("");

		System.out.println("\nThe jids from our each of our hits:");

		Iterator<ReportedData.Row> rows = data.getRows();

		// Each result row becomes one <user> holding a <jid> for every jid value in that row; no
		// rows yields just <result></result>.
		sb.append("<result>");
		while (rows.hasNext()) {
			sb.append("<user>");
			ReportedData.Row row = rows.next();
			Iterator<String> jids = row.getValues("jid");
			while (jids.hasNext()) {
				sb.append("<jid>");

				String next = jids.next();

				sb.append(escapeXml(next));
				sb.append("</jid>");
			}
			sb.append("</user>");
		}

		sb.append("</result>");

		System.out.println(sb);

		request.setAttribute("imReceived", sb.toString());
		return new ModelAndView("imxml");
	}

	/**
	 * Replaces the five XML special characters with entities and copies everything else; null
	 * returns null, which StringBuilder.append writes as the text "null".
	 */
	private String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private boolean isNullOrEmpty(String value) {
		// Trims before comparing, so whitespace-only strings count as empty.
		if (value == null || "".equals(value.trim())) {
			return true;
		} else {
			return false;
		}
	}
}
