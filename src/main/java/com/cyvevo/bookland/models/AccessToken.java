package com.cyvevo.bookland.models;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccessToken {

	private String token;
	/**
	 * Milliseconds since the epoch, compared against the device clock.
	 */
	private long exparationDate;
	
	/**
	 * Builds an empty token.
	 */
	public AccessToken() {}
	
	/**
	 * @return The token string.
	 */
	public String getToken() {
		return token;
	}
	
	/**
	 * Sets the token string.
	 * @param token the token string
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return The expiration time in milliseconds.
	 */
	public long getExparationDate() {
		return exparationDate;
	}

	/**
	 * Sets the expiration time.
	 * @param exparationDate the expiration time in milliseconds
	 */
	public void setExparationDate(long exparationDate) {
		this.exparationDate = exparationDate;
	}
	
	/**
	 * @return Whether the token is set and has not expired yet.
	 */
	public boolean isValid() {
		// Valid only while now is strictly before exparationDate. The default of 0 therefore
		// always counts as expired.
		if (!TextUtils.isEmpty(token) && (new Date().getTime() < exparationDate)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Copies both fields, so setters on the copy leave this token unchanged.
	 */
	public AccessToken copy() {
		AccessToken clone = new AccessToken();
		
		clone.token = this.token;
		clone.exparationDate = this.exparationDate;
		
		return clone;
	}
	
	@Override
	public String toString() {
		// Formats with the default locale and time zone. The pattern has no year, so the printed
		// date leaves the year out.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM/dd, HH:mm:ss ");
		return "AccessToken [token=" + token + ", exparationDate=" + exparationDate + " (" + sdf.format(new Date(exparationDate))+ ")]";
	}
}
