/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication;

import com.seldabex.authentication.providers.UsernamePasswordAuthenticationToken;
import com.seldabex.authentication.userdetails.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plain stand-in for the sign-in service: checks a name and password against the users it is
 * given, as a Spring bean property.
 */
public class InMemoryAuthenticationManager implements AuthenticationManager {

	private List users = new ArrayList();

	public void setUsers(List userList) {
		users = userList;
	}

	/**
	 * Returns an authenticated token whose principal is the user of that name and password.
	 */
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		for (Iterator it = users.iterator(); it.hasNext();) {
			User user = (User) it.next();
			if (user.getName().equals(authentication.getPrincipal())
					&& user.getPassword().equals(authentication.getCredentials())) {
				UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(
						user, authentication.getCredentials());
				token.setAuthenticated(true);
				return token;
			}
		}
		throw new AuthenticationException("Bad credentials for " + authentication.getPrincipal());
	}
}
