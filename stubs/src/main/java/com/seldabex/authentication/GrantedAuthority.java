/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication;

/**
 * A right or group held by a user.
 */
public interface GrantedAuthority {
	public String getAuthority();
}
