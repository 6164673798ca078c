/*
 * Stand-in for the GCM client helper library (gcm.jar): GCMBaseIntentService, written from this
 * app's callers. An IntentService that hands a RECEIVE intent to onMessage and a REGISTRATION
 * intent to onRegistered (storing the id), onUnregistered or onError, by its extras.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		// senderIds is ignored here, while gcm.jar keeps them for getSenderIds.
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_ERROR) != null) {
				// Errors go straight to onError, while gcm.jar retries SERVICE_NOT_AVAILABLE with
				// backoff through onRecoverableError.
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		}
	}
}
