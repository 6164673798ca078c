/*
 * Stand-in for the Facebook Android SDK 3.x: FacebookRequestError, the error of a Graph reply
 * ({"error":{"code":..,"type":..,"message":..}}, an HTTP error status, or a failed connection).
 */
package com.facebook;

/**
 * Keeps only code, type and message, and lacks the SDK's getErrorType, category and HTTP status.
 */
public final class FacebookRequestError {
	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: errorCode: " + errorCode + ", errorType: " + errorType
				+ ", errorMessage: " + errorMessage + "}";
	}
}
