/*
 * Drives the user-profile screens against the test server of AppTestBase. Each test seeds follows
 * and likes through callAs or plain SQL on server.db(), then signs in by starting
 * SelletraController with signIn(). It then opens UserProfileView, UserFollowers or UserFollowings
 * with a SelletraUser under the extra "selletra-user". The screens fill in only after server
 * replies, so every check first waits with waitFor and then reads the views or the sz_follow
 * table. The helpers open a list from a count button, read a list's sorted names, and read a
 * TextView's text.
 */
package com.selletra.android.usersprofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.facebook.Session;
import com.selletra.android.AppTestBase;
import com.selletra.android.main.LoginActivity;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;

public class UserProfileViewTest extends AppTestBase {

	@Test
	public void followsAndUnfollowsTheUserAndListsTheirFollowersAndFollowings() throws Exception {
		callAs("token-bob", "GET", "/setting/basic", null);
		callAs("token-carol", "POST", "/followings/100002", null);
		callAs("token-bob", "POST", "/followings/100003", null);
		callAs("token-bob", "POST", "/offers/fb/5001/likes", "{}");
		callAs("token-bob", "POST", "/offers/fb/5002/likes", "{}");
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		SelletraUser bob = new SelletraUser();
		// The profile is addressed as "F100002", while sz_follow rows use the bare "100002", as
		// follows() shows.
		bob.setUserId("F100002");
		bob.setEmail("bob@example.com");
		UserProfileView profile = Robolectric.buildActivity(UserProfileView.class,
				new Intent().putExtra("selletra-user", bob)).setup().get();
		// Waiting for the follower count shows the reply has been applied before the other fields
		// are read; that count is 1, from token-carol's follow.
		waitFor("Bob's profile", () -> text(profile, R.id.number_of_my_followers_btn).equals("1"));
		assertEquals("Bob S.", text(profile, R.id.my_name));
		assertEquals("1", text(profile, R.id.number_of_my_followings_btn));
		assertEquals("2", text(profile, R.id.number_of_my_likes_btn));
		// The label reads "Follow" because the signed-in user has no row towards 100002 yet;
		// follows() reads that same row.
		assertEquals("Follow", text(profile, R.id.follow_unfollow));

		profile.findViewById(R.id.follow_unfollow).performClick();
		waitFor("the follow", () -> text(profile, R.id.follow_unfollow).equals("UnFollow"));
		// Each click toggles both the label and the sz_follow row, so a click that inserted a
		// second row would fail the exact count of 1.
		assertEquals(1, follows());
		profile.findViewById(R.id.follow_unfollow).performClick();
		waitFor("the unfollow", () -> text(profile, R.id.follow_unfollow).equals("Follow"));
		assertEquals(0, follows());
		profile.findViewById(R.id.follow_unfollow).performClick();
		waitFor("the follow", () -> text(profile, R.id.follow_unfollow).equals("UnFollow"));
		// The count is read again only after refresh, where token-carol's follow plus the
		// signed-in user's make 2.
		profile.findViewById(R.id.refresh).performClick();
		waitFor("the new count", () -> text(profile, R.id.number_of_my_followers_btn).equals("2"));
		// Sorting inside names() leaves the server's order free; the followings list holds only
		// 100003, which token-bob followed at the start.
		assertEquals(List.of("AliceW.", "CarolW."), names(open(profile, R.id.number_of_my_followers_btn, UserFollowers.class)));
		assertEquals(List.of("CarolW."), names(open(profile, R.id.number_of_my_followings_btn, UserFollowings.class)));

		profile.findViewById(R.id.follow_unfollow).performClick();
		waitFor("the unfollow", () -> text(profile, R.id.follow_unfollow).equals("Follow"));
		assertEquals(0, follows());
	}

	@Test
	public void aRefreshEnablesNewFollowingsAndScreensWithoutAUserOrASessionDoNotCrash() throws Exception {
		callAs("token-carol", "GET", "/setting/basic", null);
		// TOKEN must belong to the signed-in user, since its follow is what makes this profile
		// open as "UnFollow".
		callAs(TOKEN, "POST", "/followings/100003", null);
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		SelletraUser carol = new SelletraUser();
		carol.setUserId("F100003");
		UserProfileView profile = Robolectric.buildActivity(UserProfileView.class,
				new Intent().putExtra("selletra-user", carol)).setup().get();
		waitFor("Carol's profile", () -> text(profile, R.id.follow_unfollow).equals("UnFollow"));
		TextView followings = (TextView) profile.findViewById(R.id.number_of_my_followings_btn);
		// Before this user follows anyone, the followings button is disabled and drawn in
		// label_color; the refresh below brings 1 following and must switch it to enabled and
		// info_color.
		assertFalse(followings.isEnabled());
		assertEquals(profile.getResources().getColor(R.color.label_color), followings.getCurrentTextColor());

		// an unfollow with no Facebook session open
		Session session = Session.getActiveSession();
		// The active session is cleared only around the click and put back before the wait, so the
		// unfollow has to succeed with no session while the later refresh runs with one.
		Session.setActiveSession(null);
		profile.findViewById(R.id.follow_unfollow).performClick();
		Session.setActiveSession(session);
		waitFor("the unfollow", () -> text(profile, R.id.follow_unfollow).equals("Follow"));

		callAs("token-carol", "POST", "/followings/100001", null);
		profile.findViewById(R.id.refresh).performClick();
		waitFor("the new count", () -> followings.getText().toString().equals("1"));
		assertTrue(followings.isEnabled());
		assertEquals(profile.getResources().getColor(R.color.info_color), followings.getCurrentTextColor());

		// started with no user: the profile shows nothing, the lists log out
		Robolectric.buildActivity(UserProfileView.class, new Intent()).setup();
		// The profile built just above with an empty Intent only has to get through setup; each
		// list screen with no user must have started LoginActivity by the end of setup and a back
		// press.
		for (Class<? extends Activity> screen : List.of(UserFollowers.class, UserFollowings.class)) {
			Robolectric.buildActivity(screen, new Intent()).setup().get().onBackPressed();
			assertEquals(LoginActivity.class.getName(), nextStartedActivity("the login").getComponent().getClassName());
		}
	}

	@Test
	public void followersComeAPageAtATime() throws Exception {
		// Writes 30 followers of 100002 straight into the tables: uids 200001 to 200030, each with
		// one sz_follow row.
		try (java.sql.PreparedStatement user = server.db().prepareStatement("INSERT INTO user(uid, name, first_name, last_name) VALUES(?, ?, ?, 'Fan')");
				java.sql.PreparedStatement follow = server.db().prepareStatement("INSERT INTO sz_follow(follower, followee) VALUES(?, '100002')")) {
			for (int i = 1; i <= 30; i++) {
				user.setLong(1, 200000 + i);
				user.setString(2, "Fan" + i + " Fan");
				user.setString(3, "Fan" + i);
				user.execute();
				follow.setString(1, String.valueOf(200000 + i));
				follow.execute();
			}
		}
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		SelletraUser bob = new SelletraUser();
		bob.setUserId("F100002");
		ListView list = (ListView) Robolectric.buildActivity(UserFollowers.class, new Intent().putExtra("selletra-user", bob))
				.setup().get().findViewById(R.id.following_followers_list);
		waitFor("the first page", () -> list.getAdapter() != null);
		// 11 rows are expected: a first page of 10 followers plus the load-more row at position
		// 10.
		assertEquals(11, list.getAdapter().getCount());
		// the load-more row drawn twice before the next page has come
		list.getAdapter().getView(10, null, list);
		// The second draw must not start another load: one more page of 10 gives 20 followers plus
		// the load-more row, 21, and a duplicate load would add rows beyond that.
		list.getAdapter().getView(10, null, list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 21);
		// The count of 21 must still hold after settle(), where a page started by the repeated
		// draw would show as a larger count.
		settle();
		waitFor("no later page", () -> true);
		assertEquals(21, list.getAdapter().getCount());
	}

	/**
	 * Counts rows from 100001 to 100002, the row the signed-in user's clicks add and remove; the
	 * result is 0 or 1 unless a row is doubled.
	 */
	private static int follows() throws Exception {
		try (java.sql.ResultSet rs = server.db().createStatement().executeQuery("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee = '100002'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Clicks a count button and takes the Intent it started; the screen is built from that same
	 * Intent, so its extras reach it as the app sent them.
	 */
	private static Activity open(Activity profile, int count, Class<? extends Activity> screen) {
		profile.findViewById(count).performClick();
		Intent intent = nextStartedActivity(screen.getSimpleName());
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Draws every row with no view to reuse and reads its follow_name; sorting makes the result
	 * independent of the order in which the server lists users.
	 */
	private static List<String> names(Activity view) {
		ListView list = (ListView) view.findViewById(R.id.following_followers_list);
		waitFor("the list of " + view.getClass().getSimpleName(), () -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.follow_name)).getText().toString());
		names.sort(null);
		return names;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
	 * has that id.
	 */
	private static String text(Activity view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
