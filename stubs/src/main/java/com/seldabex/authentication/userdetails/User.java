/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication.userdetails;

import com.seldabex.authentication.AuctionMembershipGrantedAuthority;
import com.seldabex.authentication.GrantedAuthority;

/**
 * A user with its authorities and auction memberships, settable from a Spring bean definition.
 * The type is taken and not used.
 */
public class User {

	private final String name;
	private final String password;
	private String universalNumber;
	private GrantedAuthority[] authorities = new GrantedAuthority[0];
	private AuctionMembershipGrantedAuthority[] auctionMemberships = new AuctionMembershipGrantedAuthority[0];

	public User(String username, String passwordValue, String type) {
		name = username;
		password = passwordValue;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getUniversalNumber() {
		return universalNumber;
	}

	public void setUniversalNumber(String number) {
		universalNumber = number;
	}

	public GrantedAuthority[] getAuthorities() {
		return authorities;
	}

	public void setAuthorities(GrantedAuthority[] authorityList) {
		authorities = authorityList;
	}

	public AuctionMembershipGrantedAuthority[] getAuctionMemberships() {
		return auctionMemberships;
	}

	public void setAuctionMemberships(AuctionMembershipGrantedAuthority[] memberships) {
		auctionMemberships = memberships;
	}
}
