/*
 * getUserPermissions makes a blocking Graph call. So
 * checkReadPermissionsAndExtendMissingPermissions runs it on its own thread and returns to the
 * main thread only to show the dialog. Both keep their results in
 * ConstantData.FacebookPermissions, and lastPermissionsCheck, shared by all callers, limits how
 * often the check runs.
 */
package com.selletra.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.main.R;
import com.selletra.android.parsers.FacebookPermissionsParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook permission helpers: the permissions the Graph reports for the signed-in user, and the
 * request for the extended read permissions that are missing.
 */
public class FacebookUtilities {

	/**
	 * Time of the last check that started, in milliseconds; read and written only under the class
	 * lock.
	 */
	private static long lastPermissionsCheck = 0;

	/**
	 * Reads me/permissions on the calling thread. Null when the request fails or the reply
	 * cannot be parsed.
	 */
	public static List<String> getUserPermissions() {
		Response response = new Request(Session.getActiveSession(), "me/permissions").executeAndWait();
		if (response.getGraphObject() == null)
			return null;
		FacebookPermissionsParser parser = new FacebookPermissionsParser();
		parser.parse(response.getGraphObject().getInnerJSONObject().toString());
		return parser.getUserPermissions();
	}

	/**
	 * At most once per UPDATE_INTERVAL: refreshes the granted permissions in the background and,
	 * when extended read permissions are missing, asks the user and requests them.
	 */
	public static void checkReadPermissionsAndExtendMissingPermissions(final Context context, final Activity activity) {
		synchronized (FacebookUtilities.class) {
			long now = System.currentTimeMillis();
			if (!ConstantData.FacebookPermissions.canUpdate()
					|| now - lastPermissionsCheck < ConstantData.FacebookPermissions.UPDATE_INTERVAL)
				return;
			// The time is taken before the request, so a check that fails also waits a full
			// interval before the next one.
			lastPermissionsCheck = now;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> granted = getUserPermissions();
				if (granted == null)
					return;
				ConstantData.FacebookPermissions.setGrantedFacebookPermissions(granted);
				final List<String> missing = new ArrayList<String>(
						ConstantData.FacebookPermissions.getExtendedFbReadPremissions());
				// These are the extended permissions not yet granted: with extended [a, b, c] and
				// granted [a], missing is [b, c].
				missing.removeAll(granted);
				if (missing.isEmpty())
					return;
				// The dialog is posted to the main looper because dialogs can only be built on the
				// main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(context)
								.setMessage(R.string.dialog_msg_ask_for_extended_fb_read_permissions)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Session.getActiveSession().requestNewReadPermissions(
												new Session.NewPermissionsRequest(activity, missing));
										// The stored list becomes granted plus missing once the
										// request is sent. Cancel only closes the dialog and
										// leaves the stored list as it was.
										List<String> extended = new ArrayList<String>(granted);
										extended.addAll(missing);
										ConstantData.FacebookPermissions.setGrantedFacebookPermissions(extended);
									}
								})
								.setNegativeButton(R.string.cancel, null).create().show();
					}
				});
			}
		}, "facebook-permissions").start();
	}
}
