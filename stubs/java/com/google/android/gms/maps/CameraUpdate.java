/*
 * Stand-in for Google Play services Maps v2 (com.google.android.gms.maps): CameraUpdate, written
 * from this app's callers. Holds a new camera target or a new zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
