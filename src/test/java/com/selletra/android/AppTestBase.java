package com.selletra.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.facebook.Session;
import com.selletra.android.main.LoginActivity;
import com.selletra.android.main.R;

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

	protected static ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = ReplacementServer.start(0);
			System.setProperty("selletra.server.url", server.url());
			System.setProperty("facebook.graph.url", server.graphUrl());
		}
		server.reset();
		System.setProperty("facebook.access.token", TOKEN);
	}

	/**
	 * Signs in as the seed user of TOKEN the way a user does: a tap on LoginActivity's login
	 * button, then registration. Returns the intent of the main screen that it starts.
	 */
	protected static Intent signIn() {
		Session.setActiveSession(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.facebook_login_btn).performClick();
		return nextStartedActivity("the main screen");
	}

	/** Waits for the next activity that the app starts, and returns its intent. */
	protected static Intent nextStartedActivity(String what) {
		Intent[] next = new Intent[1];
		waitFor(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Runs the main looper, where the app's AsyncTask results arrive, until the condition holds
	 * (about 20 s at most; Robolectric's clock stands still, so rounds are counted).
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		for (int round = 0;; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (round > 1000) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
