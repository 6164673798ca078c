/*
 * Stand-in for the GCM client helper library (gcm.jar): GCMBroadcastReceiver, the receiver the
 * manifest declares for RECEIVE and REGISTRATION. It hands every intent it gets, with its action
 * and extras, to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Unlike gcm.jar's receiver, this takes no wake lock before it starts the service.
		Intent service = GCMRegistrar.serviceIntent(context, intent.getAction());
		service.putExtras(intent);
		context.startService(service);
	}
}
