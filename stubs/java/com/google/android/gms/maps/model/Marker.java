/*
 * Stand-in for Google Play services Maps v2 (com.google.android.gms.maps.model): Marker, written
 * from this app's callers. A marker the map keeps; equal only to itself.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;

	public Marker(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
