package com.seldabex.ws.core.util;

import com.seldabex.authentication.userdetails.User;

/**
 * A test user object that does nothing but implement the authentication user object.
 */
public class TestUser extends User {

	/** Constructor for the user object.
	 * 
	 * @param username User name for this test user.
	 * @param password Password for this test user.
	 * @param type Type value passed on to the user object.
	 */
	public TestUser(String username, String password, String type) {
		// All arguments are passed unchanged to User.
		super(username, password, type);
	}
	
}
