/*
 * Stand-in for Google Play services Maps v2 (com.google.android.gms.maps.model): LatLng, written
 * from this app's callers.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Kept as given, while the library clamps latitude and wraps longitude into range.
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
