/*
 * Holds only the status text of a store server error reply; it stays null until set.
 */
package com.cyvevo.bookland.models;

/**
 * The status the store server sends with an error reply.
 */
public class ResponseStatus {

	private String statusText;

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
}
