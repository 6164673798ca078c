/*
 * Stand-in for Google Play services (com.google.android.gms.common): ConnectionResult, written
 * from this app's callers; only the SUCCESS code is used.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
