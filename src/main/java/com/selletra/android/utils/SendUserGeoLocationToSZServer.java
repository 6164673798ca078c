/*
 * Runs on a background thread and sends a position to the server once, as a UserGeo with only
 * latitude and longitude set, through the same connection adapter the app uses for its other
 * posts.
 */
package com.selletra.android.utils;

import android.content.Context;
import android.location.Location;

import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.data.models.UserGeo;
import com.selletra.android.requests.GsonRequestsGenerator;

/**
 * Background task that posts the user's last known position to the Selletra server as
 * {"user-geo":{...}}, with the address parts left empty as in FeedBackPagesToSZ. Without a
 * location it does nothing.
 */
public class SendUserGeoLocationToSZServer extends AsyncTask<Location, Void, Void> {

	public SendUserGeoLocationToSZServer(Context context) {

	}

	@Override
	protected Void doInBackground(Location... params) {
		// Only the first argument is used. Calling execute with no arguments would throw
		// ArrayIndexOutOfBoundsException here.
		Location location = params[0];
		if (location == null)
			return null;
		UserGeo geo = new UserGeo(location.getLatitude(), location.getLongitude(), "", "", "", "");
		// The task returns nothing and has no onPostExecute here, so the caller never learns
		// whether the post succeeded.
		PostConnectionAdapter.executeSendUserGeoLocation(GsonRequestsGenerator.getUerGeo(geo));
		return null;
	}
}
