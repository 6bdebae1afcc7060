/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication;

/**
 * Thrown when an authentication is refused.
 */
public class AuthenticationException extends RuntimeException {

	public AuthenticationException(String message) {
		super(message);
	}
}
