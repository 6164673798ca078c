/*
 * Covers sign-in and everything attached to it: the stored user and auth data, the user, session
 * and upload rows the test server records, automatic sign-in from a cached token, refusal of an
 * unknown token, logout, the terms-of-service page, the app's own AsyncTask, the hourly limit on
 * uploads and the Facebook session callback. Server effects are checked through count(), which
 * runs SQL on the test server's database. Background work is awaited with waitFor before counting.
 */
package com.selletra.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.selletra.android.AppTestBase;
import com.selletra.android.connection.DeleteConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.connection.PutConnectionAdapter;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.OpenWebview;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;
import com.selletra.android.utils.SendClaimedFacebookOffersToSZServer;
import com.selletra.android.utils.SendLikedPagesOffersToSZServer;
import com.selletra.android.utils.SendUserFacebookFriendsClaimedOffersToSZServer;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void aTapSignsInRegistersAndOpensTheMainScreen() throws Exception {
		Intent main = signIn();
		assertEquals(SelletraController.class.getName(), main.getComponent().getClassName());
		SelletraUser user = SZSharedPreferences.getSelletraUser("selletra-user", null);
		// All five stored user fields are joined into one string, so any single mismatch shows the
		// whole stored profile at once.
		assertEquals("F100001 Alice Walker alice@example.com token-alice", user.getUserId() + " " + user.getFirstName() + " "
				+ user.getLastName() + " " + user.getEmail() + " " + user.getFacebookAccessToken());
		// The picture address is built from the numeric Facebook id, which is the user id without
		// its F prefix.
		assertEquals("https://graph.facebook.com/100001/picture?type=square&width=250&height=250", user.getPictureURL());
		assertEquals("100001", SZSharedPreferences.getAuthData("selletra-auth", null).getFacebookId());
		assertEquals(1, count("SELECT COUNT(*) FROM sz_user WHERE fb_id = ? AND token = ?", "100001", TOKEN));
		assertEquals(1, count("SELECT COUNT(*) FROM sz_session WHERE fb_id = ?", "100001"));
		// The three uploads run in background tasks after sign-in, so the test polls.
		// COUNT(DISTINCT path) reaches 3 only once every path has at least one row.
		waitFor("the uploads after sign-in", () -> count("SELECT COUNT(DISTINCT path) FROM sz_upload WHERE fb_id = ? AND path IN (?, ?, ?)", "100001",
				"/utils/facebook/claims", "/utils/fb/offers/liked/pages", "/utils/fb/offers/friends/stream") == 3);
	}

	@Test
	public void aSecondStartWithTheCachedTokenSignsInWithNoTap() throws Exception {
		signIn();
		// Dropping the active session makes the login screen rebuild one from the cached token.
		// The second sz_session row shows that it registered with the server again.
		Session.setActiveSession(null);
		Robolectric.buildActivity(LoginActivity.class).setup();
		Intent main = nextStartedActivity("the main screen with no tap");
		assertEquals(SelletraController.class.getName(), main.getComponent().getClassName());
		assertEquals(2, count("SELECT COUNT(*) FROM sz_session WHERE fb_id = ?", "100001"));
	}

	@Test
	public void anUnknownTokenIsRefusedAndLeavesNothingStored() throws Exception {
		signIn();
		// a user stored with a token the server does not know: the open session registers at once
		SelletraUser user = new SelletraUser();
		user.setUserId("F100001");
		user.setFacebookAccessToken("token-nobody");
		SZSharedPreferences.putSelletraUser("selletra-user", user);
		Robolectric.buildActivity(LoginActivity.class).setup();
		// After the refusal the login screen starts again, the session is closed and the stored
		// user is removed, so a later start cannot reuse the rejected token.
		Intent next = nextStartedActivity("the login screen after the refusal");
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(SZSharedPreferences.getSelletraUser("selletra-user", null));
	}

	@Test
	public void logOutEndsTheServerSessionAndShowsTheLoginScreen() throws Exception {
		Intent main = signIn();
		SelletraController controller = Robolectric.buildActivity(SelletraController.class, main).get();
		// SelletraLogut does its work when constructed; creating it is the whole call.
		new SelletraLogut(controller);
		Intent next = shadowOf((android.app.Activity) controller).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP removes the screens above the login screen from the back stack.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(SZSharedPreferences.getSelletraUser("selletra-user", null));
		// The server session is deleted in the background, so the table is polled until it is
		// empty.
		waitFor("the server logout", () -> count("SELECT COUNT(*) FROM sz_session") == 0);
	}

	@Test
	public void theTermsOfServiceLinkOpensItsPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView terms = (WebView) login.findViewById(R.id.terms_of_service);
		// Returning true means the web view client handles the link itself instead of loading it,
		// and it starts OpenWebview.
		assertTrue(shadowOf(terms).getWebViewClient().shouldOverrideUrlLoading(terms, "url-to-load-intent"));
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(OpenWebview.class.getName(), intent.getComponent().getClassName());

		OpenWebview page = Robolectric.buildActivity(OpenWebview.class, intent).setup().get();
		assertEquals(login.getString(R.string.terms_of_service),
				((TextView) page.findViewById(R.id.web_view_name)).getText().toString());
		assertEquals("http://app-terms.example/terms_of_use/termsofservice.html",
				shadowOf((WebView) page.findViewById(R.id.open_webview)).getLastLoadedUrl());
	}

	@Test
	public void aTaskStartedFromAWorkerThreadEndsOnTheMainThread() throws Exception {
		List<Thread> threads = new ArrayList<Thread>();
		// The task is created and executed on a plain worker thread. onPostExecute must still run
		// on the main looper's thread, and the recorded thread proves it did.
		Thread worker = new Thread(() -> new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return "done";
			}

			@Override
			protected void onPostExecute(String result) {
				threads.add(Thread.currentThread());
			}
		}.execute());
		worker.start();
		worker.join();
		// The result is posted to the main looper, so it can arrive after the worker has ended;
		// hence the poll instead of an immediate assertion.
		waitFor("onPostExecute", () -> !threads.isEmpty());
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
	}

	@Test
	public void theUploadsAndTheLogoutAnsweredWithNoContentGiveTheirStatus() throws Exception {
		signIn();
		// A 204 response has no body. Each adapter must still return a connection whose status
		// code can be read.
		assertEquals(204, PostConnectionAdapter.executeSendFacebookClaimedOffers("[]").getResponseCode());
		assertEquals(204, PutConnectionAdapter.executeSendFacebookOffersFromLikedPagesToSZ("[]").getResponseCode());
		assertEquals(204, DeleteConnectionAdapter.executeLogoutRequest().getResponseCode());
	}

	@Test
	public void logOutWithNoFacebookSessionShowsTheLoginScreen() {
		Session.setActiveSession(null);
		SelletraController controller = Robolectric.buildActivity(SelletraController.class).get();
		new SelletraLogut(controller);
		Intent next = shadowOf((android.app.Activity) controller).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void theClaimedLikedPagesAndFriendsOffersAreSentAtMostOnceAnHour() {
		String uploads = "SELECT COUNT(*) FROM sz_upload WHERE fb_id = '100001' AND path = ?";
		signIn();
		waitFor("the uploads after sign-in", () -> count(uploads, "/utils/fb/offers/liked/pages") == 1 && count(uploads, "/utils/fb/offers/friends/stream") == 1
				&& count(uploads, "/utils/facebook/claims") == 1);
		settle();
		// A second run of all three uploads within the hour must leave exactly one row per path,
		// so each task has to skip its request.
		AsyncTask<Void, ?, ?> claimed = new SendClaimedFacebookOffersToSZServer().execute();
		AsyncTask<String, ?, ?> liked = new SendLikedPagesOffersToSZServer().execute("");
		AsyncTask<String, ?, ?> friends = new SendUserFacebookFriendsClaimedOffersToSZServer(SZSharedPreferences.getSelletraUser("selletra-user", null)).execute("");
		// The test waits on FINISHED status rather than on a row count, because the expected
		// counts stay the same.
		waitFor("the second runs", () -> claimed.getStatus() == AsyncTask.Status.FINISHED && liked.getStatus() == AsyncTask.Status.FINISHED
				&& friends.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(1, count(uploads, "/utils/facebook/claims"));
		assertEquals(1, count(uploads, "/utils/fb/offers/liked/pages"));
		assertEquals(1, count(uploads, "/utils/fb/offers/friends/stream"));
	}

	@Test
	public void theSessionCallbackKeepsTheTokenOfTheOpenSessionWhenItCloses() {
		signIn();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<GraphUser> profiles = new ArrayList<GraphUser>();
		SessionStatusCallback callback = new SessionStatusCallback(activity, (user, response) -> profiles.add(user));
		Session session = Session.getActiveSession();
		// OPENED triggers a profile request, and the answer reaches the listener asynchronously.
		callback.call(session, SessionState.OPENED, null);
		waitFor("the profile", () -> profiles.size() == 1);
		assertEquals("100001", profiles.get(0).getId());
		// The token is cleared from the session before CLOSED is reported. Yet the activity's
		// preferences still hold it under access_token, so it had to be saved while the session
		// was open.
		session.closeAndClearTokenInformation();
		callback.call(session, SessionState.CLOSED, null);
		assertEquals(TOKEN, activity.getPreferences(0).getString("access_token", null));
	}

	/**
	 * Binds each value as a string to the placeholders in order, starting at JDBC index 1. It
	 * returns the first column of the first row. Checked exceptions are rethrown unchecked so that
	 * lambdas passed to waitFor can call it.
	 */
	private static int count(String sql, String... values) {
		try (PreparedStatement st = server.db().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setString(i + 1, values[i]);
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
