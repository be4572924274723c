/*
 * Spring controller that chooses between the "chat" and "login" views and performs the login. A
 * session already holding a userName goes straight to chat. Otherwise the login page is shown
 * until a request carries a non-empty login parameter. Credentials go to a new ChatFramework, with
 * emailId passed as the "email" property. On success the framework and user name are stored under
 * "chatFrame" and "userName", the session keys the chat page handlers read.
 */
package com.garrovik.client.chat.controller;

import com.garrovik.client.chat.framework.ChatFramework;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class LoginController implements Controller {

	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		//a user already logged in this session goes straight to the chat page.
		String userName=(String)request.getSession().getAttribute("userName");
		if(!isNullOrEmpty(userName)){
			return new ModelAndView("chat");
		}

		//show the login page unless the login form was submitted.
		String login= request.getParameter("login");
		if(isNullOrEmpty(login)){
			return new ModelAndView("login");
		}

		userName=request.getParameter("userName");
		String password= request.getParameter("password");
		if(isNullOrEmpty(userName) || isNullOrEmpty(password)){
			request.setAttribute("error","Either username or password is empty" );
			return new ModelAndView("login");
		}
		
		String email = request.getParameter("emailId");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("email", email);
		
		ChatFramework cf = new ChatFramework();

		if( cf.init(userName, password, true, properties)){
			cf.sendPresence("available");
			request.getSession().setAttribute("chatFrame", cf);
			request.getSession().setAttribute("userName", userName);
			return new ModelAndView("chat");
		}
		// On failure the framework is logged out and never stored in the session.
		cf.logout();
		request.setAttribute("error", "Ding. Bad luck. Login failed. UserName or password may be wrong.");
		return new ModelAndView("login");
	}

	private boolean isNullOrEmpty(String value){
		if(value == null || "".equals(value.trim())){
			return true;
		}else{
			return false;
		}
	}
}
