/*
 * Every method is stateless and writes one info line; the context passed to initeGoogleAnalytics
 * is unused.
 */
package com.selletra.android.utils;

import android.content.Context;
import android.util.Log;

import com.selletra.android.constants.ConstantData;

/**
 * Screen views and events of the app. No analytics library can be had here, so each one is
 * written plainly to the log under the tracker id ConstantData.UA_ID; calls before
 * initeGoogleAnalytics are logged the same way.
 */
public class SZGoogleAnalytics {

	public static void initeGoogleAnalytics(Context context) {
		Log.i(ConstantData.UA_ID, "tracker started");
	}

	public static void trackActivity(String activityName) {
		Log.i(ConstantData.UA_ID, "screen view: " + activityName);
	}

	public static void trackEvent(String category, String action, String label, int value) {
		// trackEvent("offer", "share", "wall", 1) logs "event: offer / share / wall / 1".
		Log.i(ConstantData.UA_ID, "event: " + category + " / " + action + " / " + label + " / " + value);
	}
}
