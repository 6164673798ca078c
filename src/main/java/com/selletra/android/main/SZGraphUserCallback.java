package com.selletra.android.main;

import android.app.Activity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.SZSharedPreferences;

public class SZGraphUserCallback implements Request.GraphUserCallback {
	Activity activity = null;
	
	public SZGraphUserCallback(Activity activity) {
		this.activity = activity;
	}

	/**
	 * this will be called when the facebook user profile request completes, so
	 * we can add the logged in user profile to shared preferences and register
	 * the user
	 */
	@Override
	public void onCompleted(GraphUser user, Response response) {
		if (user != null) {
			// if user profile will be fetched successfully add it to
			// shared preferences
			SelletraUser szUser = new SelletraUser();
			// Same "F"-prefixed id format as LoginActivity, which Registeration strips.
			szUser.setUserId("F" + user.getId());
			szUser.setFirstName(user.getFirstName());
			szUser.setLastName(user.getLastName());
			
			String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
			// Asks for a 250x250 picture.
			pic += "&width=250&height=250";
			
			szUser.setPictureURL(pic
					.replace("{Facebook-Id}", user.getId()));
			szUser.setFacebookAccessToken(Session.getActiveSession()
					.getAccessToken());
			SZSharedPreferences.putSelletraUser(
					"selletra-user", szUser);
			// Must come after the save above, because Registeration reads the user back from
			// shared preferences.
			new Registeration(activity,activity).execute();
		}
	}
}
