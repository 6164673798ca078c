/*
 * Stand-in for Google Play services Maps v2 (com.google.android.gms.maps): SupportMapFragment,
 * written from this app's callers. A support-v4 Fragment whose view is an empty View (it draws no
 * map) and whose GoogleMap only keeps what the app sets on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty View, while the library's fragment shows a map view.
		return new View(getActivity());
	}

	public final GoogleMap getMap() {
		return map;
	}
}
