/*
 * Stand-in for the Facebook Android SDK 3.x: Session, written from this app's callers. Sign-in is
 * plain: no login screen; opening takes the access token of the setting "facebook.access.token"
 * (Java system property) if the Graph server accepts it (GET me), else the login fails and
 * nothing is cached. The token and permissions are kept in SharedPreferences, so a later
 * new Session(context) starts in CREATED_TOKEN_LOADED. Requested permissions are granted as
 * asked. Status callbacks are posted to the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

	private static final String CACHE_NAME = "com.facebook.stand-in.token";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_PERMISSIONS = "permissions";
	private static final String KEY_STATE = "com.facebook.stand-in.state";

	private static volatile Session activeSession;

	private final Context context;
	private volatile SessionState state;
	private volatile String accessToken;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private List<String> permissions = Collections.emptyList();
		private StatusCallback callback;

		/**
		 * The activity is ignored here and no login screen is shown, where the SDK starts its
		 * login activity or dialog from it.
		 */
		public OpenRequest(Activity activity) {
		}

		public final OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public final OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context currentContext) {
		context = currentContext.getApplicationContext() != null ? currentContext.getApplicationContext() : currentContext;
		SharedPreferences cache = cache();
		accessToken = cache.getString(KEY_TOKEN, null);
		if (accessToken != null) {
			permissions.addAll(split(cache.getString(KEY_PERMISSIONS, "")));
			state = SessionState.CREATED_TOKEN_LOADED;
		} else {
			state = SessionState.CREATED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Returns the active session when it is open (its callbacks hear OPENED again); otherwise a
	 * new session from the token cache is made active and opened.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = activeSession;
		if (session != null && session.isOpened()) {
			if (callback != null)
				session.addCallback(callback);
			session.postState(null);
			return session;
		}
		session = new Session(activity);
		if (session.getState() != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI)
			return null;
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(KEY_STATE) == null)
			return null;
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(KEY_STATE));
		session.accessToken = bundle.getString(KEY_TOKEN);
		session.permissions.clear();
		session.permissions.addAll(split(bundle.getString(KEY_PERMISSIONS)));
		if (callback != null)
			session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null)
			return;
		bundle.putString(KEY_STATE, session.state.name());
		bundle.putString(KEY_TOKEN, session.accessToken);
		bundle.putString(KEY_PERMISSIONS, TextUtils.join(",", session.getPermissions()));
	}

	public final void openForRead(OpenRequest openRequest) {
		if (openRequest.callback != null)
			addCallback(openRequest.callback);
		Exception exception = null;
		synchronized (this) {
			boolean login = state != SessionState.CREATED_TOKEN_LOADED;
			// Login takes the token from the system property facebook.access.token and checks it
			// with GET me, in place of the SDK's login screen.
			if (login)
				accessToken = System.getProperty("facebook.access.token");
			if (accessToken == null || accessToken.length() == 0
					|| login && new Request(this, "me").executeAndWait().getError() != null) {
				accessToken = null;
				state = SessionState.CLOSED_LOGIN_FAILED;
				exception = new FacebookException("Log in failed: the setting facebook.access.token holds no token the Graph server accepts");
			} else {
				// Permissions are granted as requested, with no prompt; through the SDK the user
				// may decline them.
				grant(openRequest.permissions);
				state = SessionState.OPENED;
			}
		}
		postState(exception);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		requestNewPermissions(newPermissionsRequest);
	}

	public final void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
		requestNewPermissions(newPermissionsRequest);
	}

	private void requestNewPermissions(NewPermissionsRequest request) {
		synchronized (this) {
			if (!isOpened())
				return;
			// Granted without asking the user, unlike the SDK, whose request shows a permission
			// dialog.
			grant(request.permissions);
			state = SessionState.OPENED_TOKEN_UPDATED;
		}
		postState(null);
	}

	public final void closeAndClearTokenInformation() {
		synchronized (this) {
			cache().edit().clear().commit();
			accessToken = null;
			permissions.clear();
			state = SessionState.CLOSED;
		}
		postState(null);
	}

	/**
	 * Always false in this stub; the SDK's returns true when the result belongs to its pending
	 * login or permission request.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback))
				callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	private void grant(List<String> requested) {
		for (String permission : requested) {
			if (!permissions.contains(permission))
				permissions.add(permission);
		}
		cache().edit().putString(KEY_TOKEN, accessToken)
				.putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
	}

	/**
	 * Tells the callbacks registered when the post runs (a callback removed meanwhile is
	 * skipped) the state of this moment.
	 */
	private void postState(final Exception exception) {
		final SessionState newState = state;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<StatusCallback> copy;
				synchronized (callbacks) {
					copy = new ArrayList<StatusCallback>(callbacks);
				}
				for (StatusCallback callback : copy) {
					boolean registered;
					synchronized (callbacks) {
						registered = callbacks.contains(callback);
					}
					if (registered)
						callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
	}

	private static List<String> split(String joined) {
		if (joined == null || joined.length() == 0)
			return Collections.emptyList();
		return Arrays.asList(joined.split(","));
	}
}
