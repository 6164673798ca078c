/*
 * Shows the splash layout and starts analytics tracking. After a three-second background wait it
 * opens LoginActivity with a custom transition and finishes itself, so it does not stay on the
 * back stack.
 */
package com.selletra.android.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;

/**
 * Splash screen shown for a few seconds before opening the login activity.
 * 
 */
public class SplashScreen extends Activity {
	private Activity activity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_view);
		activity = this;
		// init google analytics service
		SZGoogleAnalytics.initeGoogleAnalytics(getApplicationContext());
		// track activity on google analytics service
		SZGoogleAnalytics.trackActivity(getString(R.string.splash_screen_view));
		splashScreen();
	}

	private void splashScreen() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// The wait runs off the main thread so the layout stays drawn; an interrupted
					// sleep just ends the wait early.
					Thread.sleep(3000);
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				activity.startActivity(new Intent(activity, LoginActivity.class));
				activity.overridePendingTransition(R.anim.splash_screen_hide, R.anim.splash_screen_show);
				
				activity.finish();

			}

		}.execute();
	}

	/**
	 * Left empty so the back key cannot leave the splash screen during the wait.
	 */
	@Override
	public void onBackPressed() {
	}
}
