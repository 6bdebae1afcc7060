/*
 * Runs LogFilter around small chains with log4j at DEBUG for com.seldabex.ws, capturing output
 * through a WriterAppender whose [%m] layout brackets each message so whole messages can be
 * searched for. The tests check that the response still reaches the mock unchanged and that
 * headers, parameters, the request body, the response body and a summary line with URL, operation
 * and user were logged, including a body in a non-default encoding.
 */
package com.seldabex.ws.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldabex.ws.core.user.UserFilter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LogFilterTest {

	@Test
	public void logsRequestAndResponseWrittenEitherWay() throws Exception {
		Logger base = Logger.getLogger("com.seldabex.ws");
		base.setLevel(Level.DEBUG);
		// One round writes the answer through getWriter, the other through getOutputStream.
		boolean[] writer = { true, false };
		for (int i = 0; i < writer.length; i++) {
			StringWriter logged = new StringWriter();
			// A fresh appender each round; removeAllAppenders in finally keeps one round's output
			// out of the next.
			base.addAppender(new WriterAppender(new PatternLayout("[%m]"), logged));
			TestApplicationContext context = new TestApplicationContext();
			context.setOperationName("echo");
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/services/Echo");
			request.addHeader("X-Trace", "t1");
			request.addParameter("mode", "fast");
			request.setContent("<ping/>".getBytes());
			// The operation name of the context under this attribute shows up as Method:echo in
			// the summary line.
			request.setAttribute("com.seldabex.ws.core.application.ApplicationContext", context);
			MockHttpServletResponse response = new MockHttpServletResponse();
			// Sets the user the summary line reports; reset in finally so it does not leak into
			// other tests on this thread.
			UserFilter.CURRENT_AUTH.set(new TestUser("tess", "pw", "T"));
			try {
				new LogFilter().doFilter(request, response, new EchoChain(writer[i]));
			} finally {
				UserFilter.CURRENT_AUTH.set(null);
				base.removeAllAppenders();
			}

			assertEquals("<pong><ping/></pong>", response.getContentAsString());
			String log = logged.toString();
			assertTrue(log, log.indexOf("X-Trace: t1") != -1);
			assertTrue(log, log.indexOf("[Param: mode = fast]") != -1);
			assertTrue(log, log.indexOf("[<ping/>]") != -1);
			assertTrue(log, log.indexOf("[<pong><ping/></pong>]") != -1);
			assertTrue(log, log.indexOf("URL: http://localhost/services/Echo Method:echo User:[ id: tess") != -1);
		}
	}

	@Test
	public void readsBodyInDeclaredEncodingAndAnswersWithoutContentType() throws Exception {
		Logger base = Logger.getLogger("com.seldabex.ws");
		base.setLevel(Level.DEBUG);
		StringWriter logged = new StringWriter();
		base.addAppender(new WriterAppender(new PatternLayout("[%m]"), logged));
		// Chooses an encoding other than the platform default, so a body decoded with the default
		// instead would garble the é and both assertions would fail.
		String encoding = "UTF-8".equals(Charset.defaultCharset().name()) ? "ISO-8859-1" : "UTF-8";
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/services/Echo");
		request.setCharacterEncoding(encoding);
		request.setContent("caf\u00e9".getBytes(encoding));
		MockHttpServletResponse response = new MockHttpServletResponse();
		try {
			new LogFilter().doFilter(request, response, new FilterChain() {
				public void doFilter(ServletRequest req, ServletResponse res) throws IOException {
					// Writes raw bytes and sets no content type; the bytes are decoded as UTF-8 in
					// the assertion.
					res.getOutputStream().write(("(" + IOUtils.toString(req.getReader()) + ")").getBytes("UTF-8"));
				}
			});
		} finally {
			base.removeAllAppenders();
		}

		assertEquals("(caf\u00e9)", new String(response.getContentAsByteArray(), "UTF-8"));
		assertTrue(logged.toString(), logged.toString().indexOf("[caf\u00e9]") != -1);
	}

	/**
	 * Reads the request body and answers it inside a pong element.
	 */
	private static class EchoChain implements FilterChain {
		private final boolean useWriter;

		EchoChain(boolean writer) {
			useWriter = writer;
		}

		public void doFilter(ServletRequest req, ServletResponse res) throws IOException {
			// Reads a parameter before the body, so the body must still be readable afterwards and
			// the parameter still gets logged.
			req.getParameter("mode");
			String answer = "<pong>" + IOUtils.toString(req.getReader()) + "</pong>";
			res.setContentType("text/xml");
			if (useWriter) {
				res.getWriter().write(answer);
			} else {
				// getBytes uses the platform charset here, which is enough for the ASCII answer.
				res.getOutputStream().write(answer.getBytes());
			}
		}
	}
}
