/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication;

/**
 * A request for, or the result of, an authentication.
 */
public interface Authentication {
	public Object getPrincipal();
	public Object getCredentials();
	public boolean isAuthenticated();
}
