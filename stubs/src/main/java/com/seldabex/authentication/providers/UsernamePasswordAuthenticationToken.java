/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication.providers;

import com.seldabex.authentication.Authentication;

/**
 * A user name and password, not authenticated until a manager says so.
 */
public class UsernamePasswordAuthenticationToken implements Authentication {

	private final Object principal;
	private final Object credentials;
	private boolean authenticated;

	public UsernamePasswordAuthenticationToken(Object principalValue, Object credentialsValue) {
		principal = principalValue;
		credentials = credentialsValue;
	}

	public Object getPrincipal() {
		return principal;
	}

	public Object getCredentials() {
		return credentials;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean isAuthenticated) {
		authenticated = isAuthenticated;
	}
}
