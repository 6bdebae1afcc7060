/*
 * Runs UserFilter against a mock servlet context whose Spring root context holds an in-memory
 * authentication manager with two users, and checks status codes, the challenge header, whether
 * the chain ran and which principal it saw in UserFilter.CURRENT_AUTH. Every test goes through
 * call, which builds a new filter from the given init parameters and sends one POST to
 * /services/Echo.
 */
package com.seldabex.ws.core.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seldabex.authentication.ApplicationGrantedAuthority;
import com.seldabex.authentication.AuctionMembershipGrantedAuthority;
import com.seldabex.authentication.GrantedAuthority;
import com.seldabex.authentication.InMemoryAuthenticationManager;
import com.seldabex.authentication.userdetails.User;

import java.util.Arrays;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class UserFilterTest {

	private final User anna = new User("anna", "secret", "T");

	/**
	 * Written by the chain; call resets ran and seen before each run, while failure stays as a
	 * test sets it.
	 */
	private boolean ran;
	private Object seen;
	private RuntimeException failure;

	private final FilterChain chain = new FilterChain() {
		public void doFilter(ServletRequest req, ServletResponse res) {
			ran = true;
			// Captures the principal present while the chain runs, so tests can compare it with
			// the user object the manager returned.
			seen = UserFilter.CURRENT_AUTH.get();
			if (failure != null) {
				throw failure;
			}
		}
	};

	/**
	 * establish and groups become the ENABLE_AUTH_ESTABLISH_USER and Echo init parameters; auth is
	 * sent as the Authorization header only when not null.
	 */
	private MockHttpServletResponse call(String establish, String groups, String auth) throws Exception {
		// Gives the first user an application authority wscf/admin, an anonymous staff authority
		// and auction membership 42, which the group strings in the tests refer to.
		anna.setAuthorities(new GrantedAuthority[] { new ApplicationGrantedAuthority("wscf", "admin"),
				new GrantedAuthority() { public String getAuthority() { return "staff"; } } });
		anna.setAuctionMemberships(new AuctionMembershipGrantedAuthority[] { new AuctionMembershipGrantedAuthority("42") });
		InMemoryAuthenticationManager manager = new InMemoryAuthenticationManager();
		manager.setUsers(Arrays.asList(new User[] { anna, new User("bob", "pw", "T") }));
		MockServletContext servletContext = new MockServletContext();
		GenericWebApplicationContext spring = new GenericWebApplicationContext(servletContext);
		spring.getBeanFactory().registerSingleton("authenticationManager", manager);
		// The context must be refreshed before it is stored under the root attribute, where the
		// authenticationManager bean is then looked up.
		spring.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);

		MockFilterConfig config = new MockFilterConfig(servletContext);
		config.addInitParameter(UserFilter.ENABLE_AUTH_CHALLENGE, "true");
		config.addInitParameter(UserFilter.ENABLE_AUTH_ESTABLISH_USER, establish);
		// The parameter name matches the path info /Echo set below; the tests use its value as the
		// groups allowed for that service.
		config.addInitParameter("Echo", groups);
		UserFilter filter = new UserFilter();
		filter.init(config);

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/services/Echo");
		request.setPathInfo("/Echo");
		if (auth != null) {
			request.addHeader("Authorization", auth);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		ran = false;
		seen = null;
		filter.doFilter(request, response, chain);
		return response;
	}

	/**
	 * Encodes with the platform charset; for example basic("u:p") gives "Basic dTpw".
	 */
	private static String basic(String userAndPassword) {
		return "Basic " + Base64.encodeBase64String(userAndPassword.getBytes());
	}

	@Test
	public void missingOrEmptyHeaderIsChallenged() throws Exception {
		// Both an absent and an empty header must give 401 with a WWW-Authenticate challenge and
		// never reach the chain.
		String[] headers = { null, "" };
		for (int i = 0; i < headers.length; i++) {
			MockHttpServletResponse response = call("true", "staff", headers[i]);
			assertEquals(401, response.getStatus());
			assertNotNull(response.getHeader("WWW-Authenticate"));
			assertFalse(ran);
		}
	}

	@Test
	public void userInListedGroupRunsChainWithCurrentUser() throws Exception {
		// Covers a plain authority name, an application:authority pair inside a comma list, and
		// AUCTION: followed by a membership id.
		String[] groups = { "staff", "other, wscf:admin", "AUCTION:42" };
		for (int i = 0; i < groups.length; i++) {
			assertEquals(200, call("true", groups[i], basic("anna:secret")).getStatus());
			assertTrue(ran);
			assertSame(anna, seen);
			// CURRENT_AUTH must be empty again once the filter returns.
			assertNull(UserFilter.CURRENT_AUTH.get());
		}
	}

	@Test
	public void otherGroupOrWrongPasswordIsForbidden() throws Exception {
		// The second user holds no staff authority, so correct credentials still give 403; a wrong
		// password also gives 403 rather than a new challenge.
		assertEquals(403, call("true", "staff", basic("bob:pw")).getStatus());
		assertFalse(ran);
		assertEquals(403, call("true", "staff", basic("anna:wrong")).getStatus());
		assertFalse(ran);
	}

	@Test
	public void challengeWithoutEstablishingUserLetsAnyHeaderThrough() throws Exception {
		// With establishing turned off the header is not checked: a wrong password passes and no
		// principal is set.
		assertEquals(200, call("false", "staff", basic("anna:wrong")).getStatus());
		assertTrue(ran);
		assertNull(seen);
	}

	@Test
	public void chainFailureGivesHtmlErrorPage() throws Exception {
		// The message holds markup, so the error page must show it escaped.
		failure = new IllegalStateException("service <b>broke</b>");
		MockHttpServletResponse response = call("true", "staff", basic("anna:secret"));
		assertEquals("text/html", response.getContentType());
		assertTrue(response.getContentAsString().startsWith("<html>"));
		assertTrue(response.getContentAsString().indexOf("service &lt;b&gt;broke&lt;/b&gt;") != -1);
	}
}
