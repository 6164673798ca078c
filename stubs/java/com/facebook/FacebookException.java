/*
 * Stand-in for the Facebook Android SDK 3.x: FacebookException, the error a failed sign-in or
 * invite dialog reports.
 */
package com.facebook;

/**
 * Only the message constructor exists here; the SDK class also has constructors that take a cause
 * or a format.
 */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
