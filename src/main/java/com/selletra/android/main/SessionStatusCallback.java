package com.selletra.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

public class SessionStatusCallback implements Session.StatusCallback {
	private Activity activity;
	private Request.GraphUserCallback userCallback;

	public SessionStatusCallback(Activity activity,
			Request.GraphUserCallback userCallback) {
		this.activity = activity;
		this.userCallback = userCallback;
	}

	/**
	 * Runs on every session state change; only an open session saves its token and asks for the
	 * profile.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (!session.isOpened()) {
			return;
		}
		// save access token in shared_preferences
		SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("access_token", session.getAccessToken());
		editor.commit();

		// create request to get user personal info
		Request requestMeData = Request.newMeRequest(session, userCallback);

		// Asynchronous. The profile is delivered to userCallback.
		requestMeData.executeAsync();
	}

}
