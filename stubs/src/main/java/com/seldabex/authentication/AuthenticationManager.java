/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication;

/**
 * Checks an authentication request.
 */
public interface AuthenticationManager {
	public Authentication authenticate(Authentication authentication) throws AuthenticationException;
}
