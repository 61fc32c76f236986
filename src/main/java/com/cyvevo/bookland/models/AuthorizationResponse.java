/*
 * Holds the result of an authorization call, either an access token or a status text from the
 * server. getStatusCode turns that into one of four numeric codes.
 */
package com.cyvevo.bookland.models;

public class AuthorizationResponse {
	
	protected static final String WRONG_PASSWORD = "Wrong password";
	
	protected static final String USER_NOT_FOUND = "not found";
	
	public static final int STATUS_OK = 0;
	
	public static final int STATUS_WRONG_PASSWORD = 1;
	
	public static final int STATUS_USER_NOTFOUND = 2;
	
	public static final int STATUS_UNKNOWN = 3;
	
	protected AccessToken accessToken;
	
	protected String statusDescription;
	
	public AuthorizationResponse() {}
	
	public AccessToken getAccessToken() {
		return accessToken;
	}
	
	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
	
	/**
	 * A token means OK whatever the text says. Otherwise the text is searched case-sensitively,
	 * checking for a wrong password first: "User not found" gives 2, while "User Not Found" or
	 * null gives 3.
	 */
	public int getStatusCode() {
		if (accessToken != null) {
			return STATUS_OK;
		} else {
			if (statusDescription != null) {
				if (statusDescription.contains(WRONG_PASSWORD)) {
					return STATUS_WRONG_PASSWORD;
				} else if (statusDescription.contains(USER_NOT_FOUND)) {
					return STATUS_USER_NOTFOUND;
				} else {
					return STATUS_UNKNOWN;
				}
			} else {
				return STATUS_UNKNOWN;
			}
		}
		
	}

	@Override
	public String toString() {
		return "AuthorizationResponse [accessToken=" + accessToken
				+ ", statusDescription=" + statusDescription + "]";
	}
	
}
