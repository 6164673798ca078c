/*
 * Stand-in for Google Play services Maps v2 (com.google.android.gms.maps): GoogleMap, written
 * from this app's callers. It draws nothing: it keeps the markers, which tests read back, and the
 * info-window listener; clickInfoWindow fires that listener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled = false;
	private LatLng cameraTarget;
	private float cameraZoom;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private OnInfoWindowClickListener onInfoWindowClickListener;

	GoogleMap() {
	}

	public final void setMapType(int type) {
		mapType = type;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	/**
	 * The Maps API has no such list; it is here only for reading markers back.
	 */
	public final List<Marker> getMarkers() {
		return markers;
	}

	public final Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public final void moveCamera(CameraUpdate update) {
		if (update.target != null)
			cameraTarget = update.target;
		if (update.zoom != null)
			cameraZoom = update.zoom;
	}

	public final void animateCamera(CameraUpdate update) {
		// Jumps at once, unlike the library, which animates the move.
		moveCamera(update);
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/**
	 * Does what a tap on the marker's info window does: calls the info-window click listener.
	 */
	public final void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(marker);
	}
}
