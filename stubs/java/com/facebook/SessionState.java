/*
 * Stand-in for the Facebook Android SDK 3.x: SessionState, the states the app and the stand-in
 * Session use.
 */
package com.facebook;

/**
 * This stub lacks the SDK's OPENING state.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
