/*
 * Tests the notifications tab. Other users' actions are posted to the server with their own
 * tokens, then notifications opens the tab and waits for a NotificationsAdapter. row measures and
 * lays out the ListView at 480×2000 so getChildAt returns the row as displayed; count runs a
 * one-value query. Likes on the same offer are grouped into one row, and opening an item marks its
 * notes read on the server.
 */
package com.selletra.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.facebook.Session;

import com.selletra.android.AppTestBase;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.data.models.Notification;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.listadapter.NotificationsAdapter;
import com.selletra.android.main.LoginActivity;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.SZSharedPreferences;

public class NotificationsViewTest extends AppTestBase {

	@Test
	public void listsTheFollowAndTheGroupedOfferActionsNewestFirstAndResetsTheBadge() throws Exception {
		callAs("token-alice", "POST", "/offers/fb/5001/claims", "{}");
		callAs("token-bob", "POST", "/followings/F100001", "");
		callAs("token-bob", "POST", "/offers/fb/5001/likes", "{}");
		callAs("token-carol", "POST", "/offers/fb/5001/likes", "{}");
		callAs("token-bob", "POST", "/offers/fb/5001/comments", "{\"comment\":\"Great deal\"}");

		ListView list = notifications();

		// Three rows, newest first: the comment, the two likes grouped as one row, and the follow.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Bob commented on an offer", text(row(list, 0), R.id.message));
		assertEquals("2 people liked an offer", text(row(list, 1), R.id.actions_count));
		assertEquals("Bob is following you", text(row(list, 2), R.id.message));
		// Opening the list resets the badge, after which none of the user's notes is left unseen.
		waitFor("the badge reset", () -> count("SELECT COUNT(*) FROM sz_notification WHERE fb_id = '100001' AND seen = FALSE") == 0);
	}

	@Test
	public void showsNoNotificationYetThenOnRefreshFollowsBackAndOpensTheOfferItMarksRead() throws Exception {
		ListView list = notifications();
		// Before any action the list holds one message row rather than an empty adapter.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("No notifications yet", text(row(list, 0), R.id.msg_textView));

		callAs("token-alice", "POST", "/offers/fb/5001/claims", "{}");
		callAs("token-bob", "POST", "/followings/F100001", "");
		callAs("token-bob", "POST", "/offers/fb/5001/likes", "{}");
		callAs("token-carol", "POST", "/offers/fb/5001/likes", "{}");
		((android.app.Activity) list.getContext()).findViewById(R.id.refresh).performClick();
		// Two rows after the refresh: the grouped likes and the follow.
		waitFor("the refreshed list", () -> list.getAdapter().getCount() == 2);

		// The follow row shows a follow button because the follower is not yet followed back.
		View follow = row(list, 1).findViewById(R.id.follow_btn);
		assertTrue(follow.isShown());
		follow.performClick();
		waitFor("the follow", () -> count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee = '100002'") == 1);
		// After the follow is stored, the row's button is disabled on the next bind.
		waitFor("the followed row", () -> !row(list, 1).findViewById(R.id.follow_btn).isEnabled());
		// The following list read back from the server names the user just followed.
		ArrayList<SelletraUser> followings = SZResponseParser.parseUserSZProfiles(GetConnectionAdapter.executeFollowing("F100001", 1, 10)).getData();
		assertEquals("F100002", followings.get(0).getUserId());

		// Tapping the grouped likes row opens the offer by its id and marks both grouped LIKE
		// notes read, while the FOLLOW note stays unread.
		row(list, 0).performClick();
		Intent offer = nextStartedActivity("the offer");
		assertEquals(OfferDetailsView.class.getName(), offer.getComponent().getClassName());
		assertEquals("5001", offer.getStringExtra("selletra-offer-id"));
		waitFor("both likes read", () -> count("SELECT COUNT(*) FROM sz_notification WHERE fb_id = '100001' AND action = 'LIKE' AND is_read") == 2);
		assertEquals(0, count("SELECT COUNT(*) FROM sz_notification WHERE fb_id = '100001' AND action = 'FOLLOW' AND is_read"));
	}

	@Test
	public void theBadgeResetAnsweredWithNoContentGivesItsStatus() throws Exception {
		signIn();
		// A 204 reply with no body still yields its status code from the reset call.
		assertEquals(204, PostConnectionAdapter.executeResetNotifications().getResponseCode());
	}

	@Test
	public void recycledRowsShowTheirOwnFollowStateAndTextAndAFollowNeedsNoSession() throws Exception {
		callAs("token-carol", "GET", "/users/F100003", null);
		callAs("token-alice", "POST", "/followings/F100003", "");
		callAs("token-carol", "POST", "/followings/F100001", "");
		callAs("token-bob", "POST", "/followings/F100001", "");
		callAs("token-alice", "POST", "/offers/fb/5001/claims", "{}");
		callAs("token-bob", "POST", "/offers/fb/5001/likes", "{}");
		// A store note is inserted straight into the table, since no user action above creates
		// one.
		try (PreparedStatement st = server.db().prepareStatement("INSERT INTO sz_notification(fb_id, type, action, target_id, actor_id, user_name, message) "
				+ "VALUES('100001', 'STORE', 'CREATE', '201', '100002', 'Bob', 'Bella Napoli Restaurant has a new offer')")) {
			st.execute();
		}
		ListView list = notifications();
		ListAdapter adapter = list.getAdapter();

		// Carol's row (followed back) recycled for Bob's (not followed back)
		View row = adapter.getView(position(list, "USER", "100003"), null, list);
		Button follow = (Button) row.findViewById(R.id.follow_btn);
		assertFalse(follow.isEnabled());
		// Rebinding the same view to a follower not followed back must re-enable the button, reset
		// its text to "Follow" and restore the color a freshly inflated button has.
		adapter.getView(position(list, "USER", "100002"), row, list);
		assertTrue(follow.isEnabled());
		assertEquals("Follow", follow.getText().toString());
		Button fresh = (Button) LayoutInflater.from(list.getContext()).inflate(R.layout.notification_user_action_row, null).findViewById(R.id.follow_btn);
		assertEquals(fresh.getCurrentTextColor(), follow.getCurrentTextColor());
		Session session = Session.getActiveSession();
		// The active Facebook session is removed only for the click and restored after, showing
		// that the follow does not depend on it.
		Session.setActiveSession(null);
		follow.performClick();
		Session.setActiveSession(session);
		waitFor("the follow", () -> count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee = '100002'") == 1);

		// Bob's like row recycled for the store's note
		row = adapter.getView(position(list, "OFFER", "100002"), null, list);
		// A like row recycled for the store note takes the note's message and an empty snippet, so
		// nothing from the like row is left over.
		adapter.getView(position(list, "STORE", "100002"), row, list);
		assertEquals("Bella Napoli Restaurant has a new offer", text(row, R.id.message));
		assertEquals("", text(row, R.id.offer_snipet));
	}

	@Test
	public void onItsOwnBackFinishesTheScreenAndWithNoStoredUserItLogsOut() {
		signIn();
		NotificationsView alone = Robolectric.buildActivity(NotificationsView.class).setup().get();
		alone.onBackPressed();
		assertTrue(alone.isFinishing());

		SZSharedPreferences.putSelletraUser("selletra-user", null);
		// Clearing the static task and the stored user before setup makes the screen send the user
		// to the login screen.
		NotificationsView.getNotifications = null;
		ActivityController<NotificationsView> noUser = Robolectric.buildActivity(NotificationsView.class).setup();
		assertEquals(LoginActivity.class.getName(), nextStartedActivity("the login screen").getComponent().getClassName());
		// The controller is taken through pause, stop and destroy so the activity started without
		// a user is shut down.
		noUser.pause().stop().destroy();
	}

	/** The position of the list's note of a type from an actor. */
	private static int position(ListView list, String type, String actor) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Notification note = (Notification) list.getAdapter().getItem(i);
			// A note matches when its type name equals type and its "facebookId" parameter equals
			// actor; the loop returns the first such note.
			if (note.getType().toString().equals(type) && actor.equals(note.getParameters().get("facebookId")))
				return i;
		}
		// A missing note fails the test at once instead of returning an invalid position.
		throw new AssertionError("no " + type + " note of " + actor);
	}

	private static ListView notifications() {
		ListView list = (ListView) openTab(R.id.notification_btn).findViewById(R.id.notifications_list);
		waitFor("the notifications", () -> list.getAdapter() instanceof NotificationsAdapter);
		return list;
	}

	/** The list's row at a position, laid out as the screen shows it. */
	private static View row(ListView list, int position) {
		// Exact measure and layout make the ListView create its visible children; a position
		// beyond those laid out gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int count(String sql) {
		try (PreparedStatement st = server.db().prepareStatement(sql); ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
