/*
 * Stand-in for the maker's authentication library, which cannot be had: only the members
 * that ws-core calls.
 */
package com.seldabex.authentication;

/**
 * Membership of one auction; the authority is the auction.
 */
public class AuctionMembershipGrantedAuthority implements GrantedAuthority {

	private final String auction;

	public AuctionMembershipGrantedAuthority(String auctionId) {
		auction = auctionId;
	}

	public String getAuthority() {
		return auction;
	}
}
