/*
 * Stand-in for a deployed web service: it answers the request body back as XML, so that
 * both logging wrappers carry something.
 */
package com.seldabex.ws.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class EchoServlet extends HttpServlet {

	/**
	 * Only POST is answered; other methods keep HttpServlet's default handling.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The whole body is read as characters in the request's encoding before anything is
		// written back.
		String body = IOUtils.toString(request.getReader());
		response.setContentType("text/xml");
		response.getWriter().print("<echo>" + body + "</echo>");
	}
}
