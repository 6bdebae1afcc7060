/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication;

/**
 * An authority held within one application.
 */
public class ApplicationGrantedAuthority implements GrantedAuthority {

	private final String application;
	private final String authority;

	public ApplicationGrantedAuthority(String applicationName, String authorityName) {
		application = applicationName;
		authority = authorityName;
	}

	public String getApplication() {
		return application;
	}

	public String getAuthority() {
		return authority;
	}
}
