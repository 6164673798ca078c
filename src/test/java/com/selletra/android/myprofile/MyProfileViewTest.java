/*
 * Tests the profile tab and the screens reached from it against the test server. The areas covered
 * are the counts and the lists they open, control reachability on a small screen, the basic,
 * privacy and fixed-location settings, paging of liked offers and followed stores, and logout when
 * no user is stored. profile() signs in, taps the profile button on the main screen and builds
 * MyProfileView separately. Sub-screens are built from the intent a tap started, via open() or
 * settings(). names() reads lists by inflating each adapter row with getView, so the rows need not
 * be on screen.
 */
package com.selletra.android.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import com.selletra.android.AppTestBase;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.listadapter.LikedOffersAdapter;
import com.selletra.android.main.ClaimedFacebookOffersView;
import com.selletra.android.main.LoginActivity;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.usersprofiles.UserFollowers;
import com.selletra.android.usersprofiles.UserFollowings;
import com.selletra.android.utils.SZSharedPreferences;

public class MyProfileViewTest extends AppTestBase {

	@Test
	public void showsTheServersCountsAndEachCountOpensItsList() throws Exception {
		callAs("token-carol", "GET", "/setting/basic", null);
		// The seeding gives one following (the user follows 100003), one follower (100002 follows
		// the user), two likes, one claim and one followed store.
		callAs(TOKEN, "POST", "/followings/100003", null);
		callAs("token-bob", "POST", "/followings/100001", null);
		callAs(TOKEN, "POST", "/offers/fb/5001/likes", "{}");
		callAs(TOKEN, "POST", "/offers/fb/5004/likes", "{}");
		callAs(TOKEN, "POST", "/offers/fb/5005/claims", "{}");
		callAs(TOKEN, "POST", "/stores/fb/201/following", "{}");
		MyProfileView profile = profile();
		// The counts load asynchronously. The followers count reaching 1 is the signal used before
		// the other counts are read.
		waitFor("the counts", () -> text(profile, R.id.number_of_my_followers_btn).equals("1"));
		// The name shown is the first name, a space and the last initial with a period.
		assertEquals("Alice W.", text(profile, R.id.my_name));
		assertEquals("1", text(profile, R.id.number_of_my_followings_btn));
		// The claim count is compared with the database instead of a fixed number, so it matches
		// whatever claims the database holds for the user.
		assertEquals(String.valueOf(count("SELECT COUNT(*) FROM sz_claim WHERE fb_id = '100001'")), text(profile, R.id.number_of_my_claimed_offers_btn));
		assertEquals("2", text(profile, R.id.number_of_my_likes_btn));
		assertEquals("1", text(profile, R.id.number_of_stores_i_like_btn));
		// The count buttons are drawn in the info colour.
		assertEquals(profile.getResources().getColor(R.color.info_color), ((TextView) profile.findViewById(R.id.number_of_my_followers_btn)).getCurrentTextColor());

		// In the follower and following lists, the first name and last initial appear with no
		// space between them.
		assertEquals(List.of("BobS."), names(open(profile, R.id.number_of_my_followers_btn, UserFollowers.class), R.id.following_followers_list, R.id.follow_name));
		assertEquals(List.of("CarolW."), names(open(profile, R.id.number_of_my_followings_btn, UserFollowings.class), R.id.following_followers_list, R.id.follow_name));
		List<String> liked = names(open(profile, R.id.number_of_my_likes_btn, LikedFacebookOffersView.class), R.id.liked_facebook_offers_list, R.id.offer_name);
		assertEquals(2, liked.size());
		assertTrue(liked.contains("Free dessert with any main course"));
		assertTrue(liked.contains("Half-price haircut on Tuesdays"));
		assertEquals(List.of("Bella Napoli Restaurant"), names(open(profile, R.id.number_of_stores_i_like_btn, StoresFollowedView.class), R.id.page_i_like_list, R.id.page_name));
		profile.findViewById(R.id.number_of_my_claimed_offers_btn).performClick();
		assertEquals(ClaimedFacebookOffersView.class.getName(), nextStartedActivity("the claimed offers").getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void eachControlCanBeScrolledToAndTappedOnASmallScreen() throws Exception {
		// The user row is flagged as a test user before the profile loads; static_settings is
		// among the controls checked.
		server.db().createStatement().execute("INSERT INTO sz_user(fb_id, test_user) VALUES('100001', TRUE)");
		MyProfileView profile = profile();
		for (int id : new int[] { R.id.follow_and_invite, R.id.static_settings }) {
			View control = profile.findViewById(id);
			// Asks the scrolling parents to bring the whole control into view immediately. Idling
			// the looper then runs the scroll.
			control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
			shadowOf(Looper.getMainLooper()).idle();
			Rect shown = new Rect();
			assertTrue(control.getGlobalVisibleRect(shown));
			// A visible height equal to the measured height means no part is clipped. It must also
			// meet the minimum height so the control stays tappable.
			assertEquals(control.getMeasuredHeight(), shown.height());
			assertTrue(shown.height() >= control.getMinimumHeight());
			control.performClick();
			nextStartedActivity("the screen of the control");
		}
	}

	@Test
	public void settingsShowTheSavedValuesAndSaveTheChanges() throws Exception {
		// The saved values start with pushFollowMe and emailAnnouncements off, so those toggles
		// must show unchecked.
		callAs(TOKEN, "POST", "/setting/basic", "{\"pushFollowMe\":false}");
		callAs(TOKEN, "POST", "/setting/privacy", "{\"emailAnnouncements\":false}");
		MyProfileView profile = profile();

		BasicSettingsView basic = settings(profile, R.string.basic_settings, BasicSettingsView.class, R.id.friends_join_selletra);
		assertFalse(toggle(basic, R.id.friend_follow_me).isChecked());
		assertTrue(toggle(basic, R.id.friends_join_selletra).isChecked());
		toggle(basic, R.id.friends_join_selletra).performClick();
		((SeekBar) basic.findViewById(R.id.radius_seekBar)).setProgress(10);
		basic.findViewById(R.id.save_settings).performClick();
		waitFor("the basic settings saved", basic::isFinishing);
		assertEquals(Integer.valueOf(15), SZSharedPreferences.getSearchRadiusSettings("search-radius", null));
		// The friends-join toggle is stored in the push_register_friend column, which is false
		// after the tap.
		assertEquals(false, setting("push_register_friend"));
		// Reopening waits on a different toggle that is still on, because friends_join_selletra is
		// now off and waiting on it would never end.
		basic = settings(profile, R.string.basic_settings, BasicSettingsView.class, R.id.follower_share_offer);
		assertFalse(toggle(basic, R.id.friends_join_selletra).isChecked());
		assertFalse(toggle(basic, R.id.friend_follow_me).isChecked());
		// RADIUS is static, so it is set to 25 here for the tests that follow.
		ConstantData.RADIUS = 25;

		PrivacySettingsView privacy = settings(profile, R.string.privacy_settings, PrivacySettingsView.class, R.id.send_weekly_email);
		assertFalse(toggle(privacy, R.id.emailAnnouncements).isChecked());
		assertTrue(toggle(privacy, R.id.send_weekly_email).isChecked());
		// The weekly-email toggle is stored in the email_weekly column, which is read back below.
		toggle(privacy, R.id.send_weekly_email).performClick();
		privacy.findViewById(R.id.save_settings).performClick();
		waitFor("the privacy settings saved", privacy::isFinishing);
		assertEquals(false, setting("email_weekly"));
		// The screen is reopened waiting on shareSocial, because send_weekly_email is now off.
		privacy = settings(profile, R.string.privacy_settings, PrivacySettingsView.class, R.id.shareSocial);
		assertFalse(toggle(privacy, R.id.send_weekly_email).isChecked());
		assertFalse(toggle(privacy, R.id.emailAnnouncements).isChecked());

		StaticSettingsView fixed = Robolectric.buildActivity(StaticSettingsView.class).setup().get();
		((EditText) fixed.findViewById(R.id.lat)).setText("");
		fixed.findViewById(R.id.save).performClick();
		assertFalse(fixed.isFinishing());
		assertNull(SZSharedPreferences.getUserLat("search-lat", null));
		((EditText) fixed.findViewById(R.id.lat)).setText("-");
		fixed.findViewById(R.id.save).performClick();
		assertFalse(fixed.isFinishing());
		((EditText) fixed.findViewById(R.id.lat)).setText("41.5");
		((EditText) fixed.findViewById(R.id.lng)).setText("-73.25");
		fixed.findViewById(R.id.save).performClick();
		String id = SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId();
		// Search coordinates are stored in maps keyed by the user id.
		assertEquals(Double.valueOf(41.5), SZSharedPreferences.getUserLat("search-lat", null).get(id));
		assertEquals(Double.valueOf(-73.25), SZSharedPreferences.getUserLng("search-lng", null).get(id));
		// LAT and LNG are static and are zeroed so later tests start with no device location.
		ConstantData.LAT = 0;
		ConstantData.LNG = 0;
	}

	@Test
	public void likedOffersComeAPageAtATimeAndRecycledRowsShowTheirOwnStore() throws Exception {
		// There are 25 liked offers. The first page shows 20 plus a load-more row, for 21 entries.
		// The second page brings the list to 25 with no load-more row.
		actOnNewOffers("likes", 25);
		MyProfileView profile = profile();
		waitFor("the counts", () -> text(profile, R.id.number_of_my_likes_btn).equals("25"));
		Activity liked = open(profile, R.id.number_of_my_likes_btn, LikedFacebookOffersView.class);
		ListView list = (ListView) liked.findViewById(R.id.liked_facebook_offers_list);
		waitFor("the first page", () -> list.getAdapter() != null);
		LikedOffersAdapter adapter = (LikedOffersAdapter) list.getAdapter();
		assertEquals(21, adapter.getCount());
		// the load-more row drawn twice before the next page has come
		adapter.getView(20, null, list);
		adapter.getView(20, null, list);
		// The next page loads in the background for up to about two seconds. The adapter count
		// must not change off the main thread, so it still reads 21 until the main looper runs.
		for (int i = 0; i < 100 && adapter.getCount() == 21; i++)
			Thread.sleep(20);
		assertEquals("the list changes on the main thread only", 21, adapter.getCount());
		waitFor("the second page", () -> adapter.getCount() != 21);
		settle();
		List<String> titles = names(liked, R.id.liked_facebook_offers_list, R.id.offer_name);
		assertEquals(25, titles.size());
		// Every title is distinct, so drawing the load-more row twice did not add the same page
		// twice.
		assertEquals(25, new HashSet<String>(titles).size());

		((FacebookOffer) adapter.getItem(1)).getFrom().setLocation(null);
		ConstantData.LAT = 40.7128;
		ConstantData.LNG = -74.006;
		// Item 1's row is recycled for item 0, whose store has a location, so the distance view
		// must be visible again.
		View row = adapter.getView(0, adapter.getView(1, null, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.page_location_distance).getVisibility());
		// Recycling back to item 1, which has no location, must not keep the previous store's
		// click listeners on the image or the location.
		row = adapter.getView(1, row, list);
		assertFalse(row.findViewById(R.id.page_image).hasOnClickListeners());
		assertFalse(row.findViewById(R.id.page_location).hasOnClickListeners());
		ConstantData.LAT = 0;
		ConstantData.LNG = 0;
	}

	@Test
	public void followedStoresComeAPageAtATimeAndEndAfterAFullLastPage() throws Exception {
		// Inserts 20 followed stores with page ids 3001 to 3020. A page of 10 plus a load-more row
		// gives 11 entries, and the second page gives 21. The third page is empty, which leaves
		// exactly 20 rows.
		try (java.sql.PreparedStatement store = server.db().prepareStatement("INSERT INTO sz_store(page_id, name) VALUES(?, ?)");
				java.sql.PreparedStatement follow = server.db().prepareStatement("INSERT INTO sz_store_follow(fb_id, page_id) VALUES('100001', ?)")) {
			for (int i = 1; i <= 20; i++) {
				store.setString(1, String.valueOf(3000 + i));
				store.setString(2, "Store " + i);
				store.execute();
				follow.setString(1, String.valueOf(3000 + i));
				follow.execute();
			}
		}
		MyProfileView profile = profile();
		waitFor("the counts", () -> text(profile, R.id.number_of_stores_i_like_btn).equals("20"));
		Activity stores = open(profile, R.id.number_of_stores_i_like_btn, StoresFollowedView.class);
		ListView list = (ListView) stores.findViewById(R.id.page_i_like_list);
		waitFor("the first page", () -> list.getAdapter() != null);
		assertEquals(11, list.getAdapter().getCount());
		// the load-more row drawn twice before the next page has come
		list.getAdapter().getView(10, null, list);
		list.getAdapter().getView(10, null, list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 21);
		// Drawing the load-more row after a full second page asks for a third page. That page
		// comes back empty, so the load-more row is removed and the count drops to 20.
		list.getAdapter().getView(20, null, list);
		waitFor("the end of the list", () -> list.getAdapter().getCount() == 20);
		settle();
		assertEquals(20, new HashSet<String>(names(stores, R.id.page_i_like_list, R.id.page_name)).size());
	}

	@Test
	public void screensOpenedWithNoStoredUserLogOut() throws Exception {
		signIn();
		// A search point is saved for the user before the stored user is cleared. Each screen must
		// go to login instead of using it.
		SZSharedPreferences.putUserLat("search-lat", SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId(), 41.5);
		SZSharedPreferences.putSelletraUser("selletra-user", null);
		for (Class<? extends Activity> screen : List.of(StaticSettingsView.class, StoresFollowedView.class)) {
			// Each screen is built with an empty intent, so it has no extras to fall back on.
			Robolectric.buildActivity(screen, new Intent()).setup();
			assertEquals(LoginActivity.class.getName(), nextStartedActivity("the login").getComponent().getClassName());
		}
	}

	/** Picks a settings menu item and opens the screen it starts, once the toggle on shows the saved values. */
	private static <T extends Activity> T settings(MyProfileView profile, int title, Class<T> screen, int toggleOn) {
		// Only the title is set on the fake menu item, and the profile chooses the settings screen
		// from that title.
		profile.onContextItemSelected(new RoboMenuItem(profile).setTitle(title));
		Intent intent = nextStartedActivity(screen.getSimpleName());
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T view = Robolectric.buildActivity(screen, intent).setup().get();
		waitFor("the saved settings", () -> toggle(view, toggleOn).isChecked());
		return view;
	}

	private static int count(String sql) throws Exception {
		try (java.sql.ResultSet rs = server.db().createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static Object setting(String column) throws Exception {
		// Returns the raw column value, so boolean columns compare equal to false as Boolean
		// objects.
		try (java.sql.ResultSet rs = server.db().createStatement().executeQuery("SELECT " + column + " FROM sz_setting WHERE fb_id = '100001'")) {
			rs.next();
			return rs.getObject(1);
		}
	}

	/** Signs in, taps the profile picture of the main screen and builds the tab it selects. */
	private static MyProfileView profile() {
		SelletraController main = Robolectric.buildActivity(SelletraController.class, signIn()).setup().get();
		main.findViewById(R.id.my_profile).performClick();
		// The current tab tag is "class " followed by the activity class name.
		assertEquals("class " + MyProfileView.class.getName(), main.getTabHost().getCurrentTabTag());
		// The profile activity is then built on its own, with an intent addressed to
		// MyProfileView, so the tests work with it directly.
		return Robolectric.buildActivity(MyProfileView.class, new Intent(main, MyProfileView.class)).setup().get();
	}

	private static ToggleButton toggle(Activity view, int id) {
		return (ToggleButton) view.findViewById(id);
	}

	private static Activity open(Activity profile, int count, Class<? extends Activity> screen) {
		profile.findViewById(count).performClick();
		Intent intent = nextStartedActivity(screen.getSimpleName());
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static List<String> names(Activity view, int listId, int nameId) {
		ListView list = (ListView) view.findViewById(listId);
		// Waits only for an adapter, not for any later page.
		waitFor("the list of " + view.getClass().getSimpleName(), () -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(nameId);
			// Rows without the name view are skipped.
			if (name != null)
				names.add(name.getText().toString());
		}
		return names;
	}

	private static String text(Activity view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
