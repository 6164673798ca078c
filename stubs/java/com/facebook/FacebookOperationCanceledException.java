/*
 * Stand-in for the Facebook Android SDK 3.x: FacebookOperationCanceledException, a dialog the
 * user cancelled (the stand-in has no dialog to cancel; the app tests for the type).
 */
package com.facebook;

/**
 * Only the message constructor exists here, unlike the SDK class, which has others.
 */
public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
