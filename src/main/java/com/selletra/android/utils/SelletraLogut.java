/*
 * Logs the user out as soon as the constructor runs. If a Facebook session is open, it closes the
 * session and clears its token, sends a logout request in the background and clears the saved
 * user. It then opens LoginActivity in every case.
 */
package com.selletra.android.utils;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.selletra.android.connection.DeleteConnectionAdapter;
import com.selletra.android.main.LoginActivity;
import com.selletra.android.main.R;

public class SelletraLogut {
	private Activity activity = null;

	public SelletraLogut(Activity activity) {
		this.activity = activity;

		clearUserSession();
	}

	private void clearUserSession() {
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					DeleteConnectionAdapter.executeLogoutRequest();
					return null;
				}
			}.execute();
			// Stored as JSON "null", so getSelletraUser returns null afterwards rather than its
			// default.
			SZSharedPreferences.putSelletraUser("selletra-user", null);
		}

		// FLAG_ACTIVITY_CLEAR_TOP makes an existing LoginActivity in the task come to the top, and
		// the activities above it are finished. The slide animation is applied to the parent
		// activity when this activity is nested inside one.
		Intent intent = new Intent(activity.getApplicationContext(),
				LoginActivity.class);
		activity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		if (activity.getParent() == null) {
			activity.overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		} else {
			activity.getParent().overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
		}
	}

}
