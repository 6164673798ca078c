/*
 * Drives sign-in. It restores or creates a Facebook session, opens it when a cached token exists
 * or when the login button is tapped, fetches the user's profile, stores it, and then starts
 * Registeration to post it to the server. The activity is its own session callback and profile
 * callback: call() requests the profile once the session is open. onCompleted() saves the profile
 * under selletra-user and re-enters offerdropLogin, which now sees an open session and runs
 * Registeration. onCreate must set the active session before offerdropLogin reads it, and
 * onActivityResult forwards the Facebook login result to that session.
 */
package com.selletra.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.OpenWebview;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZSharedPreferences;

/**
 * Login Activity is a activity control the login process of the application via
 * facebook login dropdown and registered the user in selletra registeration
 *
 */
public class LoginActivity extends Activity implements Session.StatusCallback,
		 Request.GraphUserCallback {

	/**
	 * Set in onCreate to the newest instance; the terms-of-service link handler and the
	 * Registeration launch read it.
	 */
	private static Activity activity = null;
	private Context context = null;
	private Button facebookLogin = null;
	private WebView terms_of_servive = null;
	/**
	 * Starts empty. initGCMService or GCMIntentService.onRegistered fills it, and Registeration
	 * sends it as the device token.
	 */
	public static String regId = "";

	/**
	 * Both callbacks point at this instance, so the Facebook SDK calls back into call() and
	 * onCompleted() below.
	 */
	public Session.StatusCallback statusCallback = this;
	public Request.GraphUserCallback userCallback = this;

	private View.OnClickListener facebookLoginBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			facebookLoginBtnClickHandler();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selletra_login_view);
		context = this;
		activity = this;
		initeViewComponents();
		facebookLogin.setOnClickListener(facebookLoginBtnClickListener);

		// auto login to facebook
		facebookAutoLogin(savedInstanceState);

		// The preferences helper gets its context before offerdropLogin can start Registeration,
		// which reads and writes the stored user and auth data.
		SZSharedPreferences.setContext(this);

		// initialize the preparing needed cookies
		createCookies();

		// initialize the GCM service
		initGCMService();

		// Runs after facebookAutoLogin has ensured an active session, so getActiveSession() inside
		// offerdropLogin is not null here.
		offerdropLogin();

		// initialize the view for the terms of service link offer user to read
		// the terms of service from web view
		initTOSWebView();

		// The offline dialog is only a warning; the login steps above have already started either
		// way.
		if (!isDataConnected()) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.err_dialog_title_error)
					.setMessage(R.string.err_dialog_network_error_msg)
					.setPositiveButton(R.string.ok, null).create().show();
		}

	}

	/**
	 * Returns true only when an active network exists and is connected; no network, or any
	 * exception, gives false.
	 */
	private boolean isDataConnected() {
		try {
			ConnectivityManager cm = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
			NetworkInfo info = cm.getActiveNetworkInfo();

			return info != null && info.isConnected();
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Keeps an existing active session. Otherwise it restores one from the saved state, or creates
	 * a fresh one if none can be restored, and makes it active. A restored session gets
	 * statusCallback so its state changes reach call().
	 */
	private void facebookAutoLogin(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
		}
	}

	/**
	 * Three cases. A cached token that is not yet open is opened for read with the configured
	 * permissions, and call() continues once it opens. An already open session goes straight to
	 * Registeration. Any other state leaves the user to tap the login button.
	 */
	private void offerdropLogin() {
		Session session = Session.getActiveSession();
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {

			Session.OpenRequest request = new Session.OpenRequest(this)
					.setPermissions(ConstantData.FacebookPermissions.getFbLoginPremissions())
					.setCallback(statusCallback);
			session.openForRead(request);

		} else if (session.isOpened()) {
			// get user profile from facebook and post it to registeration server
			new Registeration(activity,activity).execute();
		} else {
			// initialize the home button to call the login with facebook view
			facebookLogin.setOnClickListener(facebookLoginBtnClickListener);
		}
	}

	/**
	 * A closed session cannot be reopened, so it is replaced by a new one first. A session that is
	 * neither open nor closed is opened with the configured read permissions. An open one goes
	 * through openActiveSession with the login UI allowed.
	 */
	private void facebookLoginBtnClickHandler() {

		Session session = Session.getActiveSession();
		if (session.isClosed()) {
			session = new Session(this);
		}
		Session.setActiveSession(session);
		if (!session.isOpened() && !session.isClosed()) {
			Session.OpenRequest request = new Session.OpenRequest(this)
					.setPermissions(ConstantData.FacebookPermissions.getFbLoginPremissions())
					.setCallback(statusCallback);
			session.openForRead(request);

		} else {
			Session.openActiveSession(this, true, statusCallback);
		}

	}

	/**
	 * The link is shown as HTML inside a transparent WebView; its href is a marker string that the
	 * client below intercepts, not a real address.
	 */
	private void initTOSWebView() {
		// get the displayed text which will be the clickable to open the web
		// view page
		String data = "<a style='color:#FFFFFF' href='url-to-load-intent'>Terms Of Service</a>";
		terms_of_servive.loadData(data, "text/html", "utf-8");
		terms_of_servive.setBackgroundColor(context.getResources().getColor(
				R.color.fully_transparent));

		// handle the web view link click
		terms_of_servive.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				// check if the link url is the app url, so we don't need to use
				// web browser, just load it in web view
				if (url.equals("url-to-load-intent")) {
					Intent intent = new Intent(LoginActivity.this.context,
							OpenWebview.class);
					// send the page url as new activity input argument
					intent.putExtra("url-to-load",
							"http://app-terms.example/terms_of_use/termsofservice.html");
					intent.putExtra("view-name",LoginActivity.this.getResources().getString(R.string.terms_of_service));
					// track web view
					SZGoogleAnalytics.trackActivity(getString(R.string.terms_of_service_view));
					// start open web view activity
					LoginActivity.activity.startActivity(intent);
					// animate the new activity
					if (LoginActivity.activity.getParent() == null) {
						// When this activity has a parent, the transition is applied to the parent
						// instead.
						LoginActivity.activity.overridePendingTransition(
								R.anim.slide_in_left, R.anim.slide_out_left);
					} else {
						LoginActivity.activity
								.getParent()
								.overridePendingTransition(R.anim.slide_in_left,
										R.anim.slide_out_left);
					}
					// Returning true tells the WebView the click was handled, so it does not load
					// the marker URL itself; any other URL returns false and loads normally.
					result = true;
				}
				return result;
			}

		});

	}

	private void createCookies() {
		PostConnectionAdapter.createCookies();
	}

	/**
	 * checkDevice and checkManifest throw if the device or manifest cannot use GCM. register()
	 * works asynchronously, so the second getRegistrationId may still return empty, and the id
	 * then arrives later through GCMIntentService.onRegistered.
	 */
	private void initGCMService() {
		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(getApplicationContext());
		regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		if (regId.equals("")) {
			GCMRegistrar.register(getApplicationContext(),
					"YOUR_GCM_SENDER_ID");
			regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		}
	}

	private void initeViewComponents() {
		facebookLogin = (Button) findViewById(R.id.facebook_login_btn);
		terms_of_servive = (WebView) findViewById(R.id.terms_of_service);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the Facebook login screen's result to the active session so it can finish opening
		// and notify statusCallback.
		Session.getActiveSession().onActivityResult(
				LoginActivity.activity, requestCode, resultCode, data);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Session session = Session.getActiveSession();
		// Stored in the bundle so facebookAutoLogin can restore the session after the activity is
		// recreated.
		Session.saveSession(session, outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The callback is attached only while the activity is started and is removed in onStop, so
		// state changes reach call() only in that window.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(statusCallback);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}
	

	/**
	 * On success, the profile, a 250 by 250 picture address and the current access token are saved
	 * under selletra-user, and offerdropLogin runs again to register with the server once the
	 * session is open. On failure, the button listener is set again and any reported error is
	 * logged.
	 */
	@Override
	public void onCompleted(GraphUser user, Response response) {
		// this will be called back when the user profile is fetched
		
		if (user != null) {
			// if user profile will be fetched successfully add it to shared
			// preferences
			SelletraUser szUser = new SelletraUser();
			szUser.setUserId("F" + user.getId());
			szUser.setFirstName(user.getFirstName());
			szUser.setLastName(user.getLastName());
			// Appending an empty string turns a missing email property into the text null rather
			// than a null value.
			szUser.setEmail(user.getProperty("email")+"");
			String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
			pic += "&width=250&height=250";
			szUser.setPictureURL(pic.replace("{Facebook-Id}", user.getId()));
			szUser.setFacebookAccessToken(Session.getActiveSession()
					.getAccessToken());
			SZSharedPreferences.putSelletraUser(
					"selletra-user", szUser);
			offerdropLogin();
		} else {
			facebookLogin.setOnClickListener(facebookLoginBtnClickListener);
			if (response != null && response.getError() != null) {
				Log.e(LoginActivity.class
						+ "/" + Request.GraphUserCallback.class + "/onComplete()",
						"failed to get user facebook profile: "
								+ response.toString());
			}
		}
	}

	/**
	 * Once the session is open, a me request fetches the profile asynchronously and hands it to
	 * onCompleted. Otherwise the login button stays active and any exception is logged.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (session.isOpened()) {

			Request requestMeData = Request.newMeRequest(session, userCallback);

			requestMeData.executeAsync();
		} else {
			facebookLogin.setOnClickListener(facebookLoginBtnClickListener);
			if (exception != null) {
				Log.e(LoginActivity.class
						+ "/" + SessionStatusCallback.class + "/call()",
						"failed open facebook session, status: " + state);
				Log.e(LoginActivity.class + "", exception.getMessage(),
						exception);
			}
		}
		
	}

}
