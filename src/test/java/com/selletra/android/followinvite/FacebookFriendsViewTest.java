/*
 * Tests the invite tab's Facebook friends list against the test server's database. openFriends
 * opens the invite tab and builds FacebookFriendsView from the intent it started; tests wait for
 * the adapter to fill, flatten it with rows into header and name strings, click row or header
 * buttons, and confirm follows and invites with count. Other tests clear the Facebook session, the
 * stored user or the search screen's input list to check how the screens behave without them.
 */
package com.selletra.android.followinvite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.facebook.Session;
import com.selletra.android.AppTestBase;
import com.selletra.android.listadapter.FacebookFriendsAdapter;
import com.selletra.android.main.LoginActivity;
import com.selletra.android.main.R;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.SZSharedPreferences;

public class FacebookFriendsViewTest extends AppTestBase {

	@Test
	public void sortsFollowsInvitesAndSearchesFacebookFriends() throws Exception {
		// The requests with two other users' tokens come before the list loads; those two users
		// are then expected under the app-users section and the remaining friends under the invite
		// section.
		callAs("token-bob", "GET", "/notifications/badge", null);
		callAs("token-carol", "GET", "/notifications/badge", null);
		Activity friends = openFriends();
		ListView list = (ListView) friends.findViewById(R.id.friendsList);
		waitFor("the friends", () -> list.getAdapter().getCount() > 1);
		// Names show as given name plus the family initial.
		assertEquals(List.of("[Friends on Selletra|Follow all]", "Bob S.|Follow", "Carol W.|Follow", "[Invite to Selletra|Invite all]",
				"Dave M.|Invite", "Erin L.|Invite"), rows(list));

		friends.findViewById(R.id.friends_search_text).performClick();
		Activity search = Robolectric.buildActivity(FriendsSearch.class, nextStartedActivity("the friends search")).setup().get();
		((EditText) search.findViewById(R.id.friends_search_text)).setText("o");
		// Filtering by "o" keeps both section headers and drops only the invite row whose name has
		// no o.
		assertEquals(List.of("[Friends on Selletra|Follow all]", "Bob S.|Follow", "Carol W.|Follow", "[Invite to Selletra|Invite all]",
				"Erin L.|Invite"), rows((ListView) search.findViewById(R.id.friendsList)));

		button(list, 1).performClick();
		waitFor("the follow", () -> count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee = '100002'") == 1);
		// Row 4 is the first invitee; after the invite the list reloads, the followed user leaves
		// its section and a new invited section shows the invitee as Pending with no header
		// button.
		button(list, 4).performClick();
		waitFor("the reload after the invite", () -> rows(list).contains("Dave M.|Pending"));
		assertEquals(List.of("[Friends on Selletra|Follow all]", "Carol W.|Follow", "[Invited Friends|]", "Dave M.|Pending",
				"[Invite to Selletra|Invite all]", "Erin L.|Invite"), rows(list));
		assertEquals(1, count("SELECT COUNT(*) FROM sz_invite WHERE inviter = '100001' AND invitee = '100004'"));
		// The invite is stored twice over: by user id strings in sz_invite and by numeric uid in
		// app_request_to.
		assertEquals(1, count("SELECT COUNT(*) FROM app_request_to WHERE to_uid = 100004"));
	}

	@Test
	public void followAllAndInviteAllCoverTheirWholeSections() throws Exception {
		callAs("token-bob", "GET", "/notifications/badge", null);
		callAs("token-carol", "GET", "/notifications/badge", null);
		ListView list = (ListView) openFriends().findViewById(R.id.friendsList);
		waitFor("the friends", () -> list.getAdapter().getCount() > 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_button).performClick();
		// Follow-all leaves the followed rows in place with their button turned to Following, so
		// row 2 is the second app user.
		waitFor("the follows", () -> rows(list).get(2).equals("Carol W.|Following"));
		assertEquals(2, count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee IN ('100002', '100003')"));
		assertEquals("[Invite to Selletra|Invite all]", rows(list).get(3));
		// Item 4 is the first invitee, which follow-all must leave unfollowed.
		assertFalse(((SelletraUser) list.getAdapter().getItem(4)).isFollowed());
		list.getAdapter().getView(3, null, list).findViewById(R.id.header_button).performClick();
		waitFor("the reload after the invites", () -> rows(list).contains("Erin L.|Pending"));
		// After invite-all the reloaded list holds only the invited section, and the follow count
		// stays at 2, so inviting added no follows.
		assertEquals(List.of("[Invited Friends|]", "Dave M.|Pending", "Erin L.|Pending"), rows(list));
		assertEquals(2, count("SELECT COUNT(*) FROM sz_invite WHERE inviter = '100001' AND invitee IN ('100004', '100005')"));
		assertEquals(2, count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001'"));
	}

	@Test
	public void inviteAllAutoFollowsTheFiftyFriendsItInvites() throws Exception {
		try (java.sql.Statement st = server.db().createStatement()) {
			// SYSTEM_RANGE yields 47 rows with column X, adding friends 100101 to 100147 of the
			// signed-in user.
			st.execute("INSERT INTO user SELECT 100100 + \"X\", 'Pat P' || \"X\", 'Pat', 'P' || \"X\", NULL, NULL FROM SYSTEM_RANGE(1, 47)");
			st.execute("INSERT INTO friend SELECT 100001, 100100 + \"X\" FROM SYSTEM_RANGE(1, 47)");
		}
		ListView list = (ListView) openFriends().findViewById(R.id.friendsList);
		waitFor("the friends", () -> list.getAdapter().getCount() > 1);
		// 52 rows are the invite header, whose item carries the section title as its user id, plus
		// 51 invitable friends: the 47 added here and 4 from the seed.
		assertEquals(List.of("Invite to Selletra", 52), List.of(((SelletraUser) list.getAdapter().getItem(0)).getUserId(), list.getAdapter().getCount()));
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_button).performClick();
		waitFor("the reload after the invites", () -> list.getAdapter().getCount() > 0
				&& ((SelletraUser) list.getAdapter().getItem(0)).getUserId().equals("Invited Friends"));
		// Invite-all over 51 friends sends exactly 50 requests, and each of the 50 invite rows
		// matches a request recipient.
		assertEquals(50, count("SELECT COUNT(*) FROM app_request_to"));
		assertEquals(50, count("SELECT COUNT(*) FROM sz_invite WHERE inviter = '100001' AND invitee IN (SELECT CAST(to_uid AS VARCHAR) FROM app_request_to)"));
		assertEquals(50, count("SELECT COUNT(*) FROM sz_invite WHERE inviter = '100001'"));
	}

	@Test
	public void followsAndFollowsAllWithNoSocialSession() throws Exception {
		callAs("token-bob", "GET", "/notifications/badge", null);
		callAs("token-carol", "GET", "/notifications/badge", null);
		ListView list = (ListView) openFriends().findViewById(R.id.friendsList);
		waitFor("the friends", () -> list.getAdapter().getCount() > 1);
		// The session is cleared after the list has loaded, so both follows below run with no
		// social session.
		Session.setActiveSession(null);
		button(list, 1).performClick();
		waitFor("the follow", () -> count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee = '100002'") == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_button).performClick();
		waitFor("the follows", () -> count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee IN ('100002', '100003')") == 2);
	}

	@Test
	public void logsOutWhenNoUserIsStored() {
		signIn();
		// Storing null for the user leaves each screen below nothing to read, and each is expected
		// to start the login screen.
		SZSharedPreferences.putSelletraUser("selletra-user", null);
		Activity invite = Robolectric.buildActivity(FollowAndInvite.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStartedActivity("the login").getComponent().getClassName());
		Robolectric.buildActivity(FacebookFriendsView.class).setup();
		assertEquals(LoginActivity.class.getName(), nextStartedActivity("the login").getComponent().getClassName());
		// Clearing the queue makes the next check see only the login started by the data loader
		// built below.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// as the list's reload after an invite builds it
		new FacebookDataCallAndFilter(invite, invite, new FacebookFriendsAdapter(invite, null));
		assertEquals(LoginActivity.class.getName(), nextStartedActivity("the login").getComponent().getClassName());
	}

	@Test
	public void searchesBeforeTheFriendsHaveLoaded() {
		// the search field tapped before the friends list has loaded sends no list
		Activity search = Robolectric.buildActivity(FriendsSearch.class,
				new Intent().putExtra("friends_with_headers", (java.io.Serializable) null)).setup().get();
		((EditText) search.findViewById(R.id.friends_search_text)).setText("o");
		// A search opened with a null friends list is expected to show an empty list rather than
		// fail.
		assertEquals(0, ((ListView) search.findViewById(R.id.friendsList)).getAdapter().getCount());
	}

	private static Activity openFriends() {
		openTab(R.id.invite_btn).findViewById(R.id.facebook).performClick();
		return Robolectric.buildActivity(FacebookFriendsView.class, nextStartedActivity("the friends screen")).setup().get();
	}

	/**
	 * Package-private so ContactListViewTest can use it; SQL errors are rethrown unchecked so it
	 * works inside waitFor lambdas.
	 */
	static int count(String sql) {
		try (java.sql.ResultSet rs = server.db().createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static Button button(ListView list, int row) {
		return (Button) list.getAdapter().getView(row, null, list).findViewById(R.id.action_on_friend);
	}

	/** Each row as "[header|header button]" or "name|action button". */
	private static List<String> rows(ListView list) {
		// A header whose button is missing or not VISIBLE gets an empty button text, as in
		// "[Invited Friends|]".
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView header = (TextView) row.findViewById(R.id.table_header_title);
			if (header != null) {
				Button all = (Button) row.findViewById(R.id.header_button);
				rows.add("[" + header.getText() + "|" + (all == null || all.getVisibility() != View.VISIBLE ? "" : all.getText()) + "]");
			} else {
				rows.add(((TextView) row.findViewById(R.id.friend_name)).getText() + "|"
						+ ((TextView) row.findViewById(R.id.action_on_friend)).getText());
			}
		}
		return rows;
	}
}
