/*
 * Gives every test one in-process replacement server and points the app's URLs at it through
 * system properties before each test. It also provides helpers that drive the app as a user would:
 * signing in, opening tabs, and calling the server with a seed user's cookie. waitFor pumps the
 * main looper between polls, and settle and stopBackgroundWork keep background work from leaking
 * into the next test.
 */
package com.selletra.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.facebook.Session;
import com.selletra.android.main.LoginActivity;
import com.selletra.android.main.R;
import com.selletra.android.nearby.offers.NearbyFacebookOffersView;

import stubserver.ReplacementServer;

/**
 * Base of the app's tests: the replacement server of stubs/server runs in this JVM on a free
 * loopback port, and the settings point the app and the Facebook stand-in at it. Its data is
 * reloaded from the seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The seed user that the Facebook stand-in signs in as. */
	protected static final String TOKEN = "token-alice";

	/**
	 * Static, so the server and its port live as long as this class's copy in its sandbox. The
	 * server is created lazily by the first test.
	 */
	protected static ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, which server.url() then reports.
			server = ReplacementServer.start(0);
		}
		// set each time: a test class in another Robolectric sandbox has its own server
		System.setProperty("selletra.server.url", server.url());
		System.setProperty("facebook.graph.url", server.graphUrl());
		System.setProperty("google.maps.url", server.url());
		// Reloads the seed data so each test starts from the same rows whatever earlier tests
		// wrote.
		server.reset();
		System.setProperty("facebook.access.token", TOKEN);
	}

	/**
	 * Ends the app's work that outlives a test, as leaving the app would: the nearby search,
	 * which widens until 30 s of System.currentTimeMillis (it runs here) have passed and only then
	 * ends by itself, and the tasks still running.
	 */
	@After
	public void stopBackgroundWork() {
		// The static task exists only after a nearby view has started a search, so tests that
		// never opened one skip the cancel.
		if (NearbyFacebookOffersView.getNearbyFacebookOffers != null) {
			NearbyFacebookOffersView.getNearbyFacebookOffers.cancel(true);
		}
		settle();
	}

	/** Waits until no AsyncTask of the app is in its doInBackground. */
	protected static void settle() {
		// App tasks are recognised by the "AsyncTask #" thread name prefix together with a
		// doInBackground frame on their stack. Idle pool threads therefore do not count as busy.
		waitFor("the background tasks", () -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(thread -> thread.getKey().getName().startsWith("AsyncTask #") && Arrays
						.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("doInBackground"))));
	}

	/**
	 * Signs in as the seed user of TOKEN the way a user does: a tap on LoginActivity's login
	 * button, then registration. Returns the intent of the main screen that it starts. The login
	 * screen finishes itself there and is stopped as on a device (dropping its session callback).
	 */
	protected static Intent signIn() {
		// Clearing the active session makes the login screen take the button flow rather than
		// reuse an earlier test's session.
		Session.setActiveSession(null);
		org.robolectric.android.controller.ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.facebook_login_btn).performClick();
		Intent main = nextStartedActivity("the main screen");
		// The login activity is driven through pause, stop and destroy after the main intent has
		// been taken. settle then waits for the registration work it left running.
		login.pause().stop().destroy();
		settle();
		return main;
	}

	/**
	 * Signs in, builds the main screen from its intent (it holds the image downloader of the
	 * tabs), taps a menu button and returns the activity that the TabHost hosts for it.
	 */
	protected static android.app.Activity openTab(int menuButton) {
		// The main screen must be built from the intent that signIn produced, and it must be set
		// up before a menu button can be clicked.
		com.selletra.android.main.SelletraController main = Robolectric
				.buildActivity(com.selletra.android.main.SelletraController.class, signIn()).setup().get();
		main.findViewById(menuButton).performClick();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Calls the replacement server as the seed user of a token would (its own session), and
	 * returns the status code.
	 */
	protected static int callAs(String token, String method, String path, String body) throws Exception {
		// Each call signs in afresh. The body is the token in JSON, and a token containing quotes
		// would break that JSON.
		java.net.HttpURLConnection auth = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/auth/facebook").openConnection();
		auth.setRequestMethod("POST");
		auth.setDoOutput(true);
		auth.getOutputStream().write(("{\"facebookToken\":\"" + token + "\"}").getBytes("UTF-8"));
		// Keeps only the name=value part of the cookie, before the first ';'. A response without
		// Set-Cookie throws NullPointerException here.
		String cookie = auth.getHeaderField("Set-Cookie").split(";")[0];
		java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
		call.setRequestMethod(method);
		call.setRequestProperty("Cookie", cookie);
		if (body != null) {
			call.setDoOutput(true);
			call.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// Reading the response code sends the request. The body of the response is never read.
		return call.getResponseCode();
	}

	/**
	 * As the seed user, claims or likes ("claims", "likes") offers 6001 to 6000 + count of the
	 * store 240, each expiring in 20 days.
	 */
	protected static void actOnNewOffers(String action, int count) throws Exception {
		// Formats times as ISO-8601 with milliseconds and a numeric offset. With UTC that offset
		// is +0000.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// 20 days is 20 × 24 × 3600 × 1000 = 1,728,000,000 ms ahead of now. For example, count 2
		// with "likes" posts to /offers/fb/6001/likes and /offers/fb/6002/likes, with titles "Deal
		// 1" and "Deal 2".
		String expires = f.format(new java.util.Date(System.currentTimeMillis() + 20L * 24 * 3600 * 1000));
		for (int i = 1; i <= count; i++)
			callAs(TOKEN, "POST", "/offers/fb/" + (6000 + i) + "/" + action, "{\"title\":\"Deal " + i
					+ "\",\"terms\":\"Any day\",\"ownerFacebookId\":\"240\",\"expireTime\":\"" + expires + "\"}");
	}

	/** Gives the device of the activity a GPS fix at the seed's point (40.7128,-74.006). */
	protected static void gpsAtSeedPoint(Activity activity) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled first, so the simulated fix reaches listeners on GPS and the
		// last known location.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7128);
		fix.setLongitude(-74.006);
		shadowOf(manager).simulateLocation(fix);
	}

	/** Waits for the next activity that the app starts, and returns its intent. */
	protected static Intent nextStartedActivity(String what) {
		Intent[] next = new Intent[1];
		// The started intent is consumed here, so a later call sees only activities started after
		// this one.
		waitFor(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Runs the main looper, where the app's AsyncTask results arrive, until the condition holds
	 * (about 20 s at most; Robolectric's SystemClock stands still, so rounds are counted).
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// A round runs the looper, tests the condition, then sleeps 20 ms. The test fails on round
		// 1001, after about 1000 sleeps, or roughly 20 s plus the work done.
		for (int round = 0;; round++) {
			// Idling runs everything queued on the main looper, including AsyncTask onPostExecute
			// callbacks that the condition may depend on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (round > 1000) {
				fail("timed out waiting for " + what);
			}
			try {
				// Sleeping in real time lets the background threads progress, since idling alone
				// does not advance them.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
