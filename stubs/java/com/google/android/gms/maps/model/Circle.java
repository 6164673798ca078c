/*
 * Stand-in for Google Play services Maps v2 (com.google.android.gms.maps.model): Circle, written
 * from this app's callers. Keeps the options it was added with.
 */
package com.google.android.gms.maps.model;

public final class Circle {

	private final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}
}
