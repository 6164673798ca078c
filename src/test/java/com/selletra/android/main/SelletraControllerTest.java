/*
 * Exercises the main tabbed screen. Each menu button must select its tab activity, and the badges
 * show counts derived from notification, follow, claim and like rows on the server. The tests also
 * cover sending the location fix to the server, exiting on a second back, and stopping location
 * listeners and the badge timer when the screen goes away. The last fix lives in a static field,
 * so the @After method resets it by reflection to keep the tests independent.
 */
package com.selletra.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.selletra.android.AppTestBase;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.followinvite.FollowAndInvite;
import com.selletra.android.myprofile.MyProfileView;
import com.selletra.android.nearby.offers.NearbyFacebookOffersView;
import com.selletra.android.notification.NotificationsView;
import com.selletra.android.shoppingwall.PinShoppingWall;
import com.selletra.android.utils.SZSharedPreferences;

public class SelletraControllerTest extends AppTestBase {

	@After
	public void forgetLocation() {
		// the last fix is kept in a static field of the main screen
		ReflectionHelpers.setStaticField(SelletraController.class, "location", null);
	}

	@Test
	public void eachMenuItemOpensItsTab() {
		SelletraController main = open();
		// my_profile and settings_btn both open MyProfileView. Only the settings button sets the
		// static isFromSettings flag, and it comes last so the flag is still set when checked.
		Object[][] items = { { R.id.fave_stores_btn, FavStoresPostsView.class },
				{ R.id.claimed_offer_btn, ClaimedFacebookOffersView.class }, { R.id.shopping_wall_btn, PinShoppingWall.class },
				{ R.id.notification_btn, NotificationsView.class }, { R.id.invite_btn, FollowAndInvite.class },
				{ R.id.nearby_offers_btn, NearbyFacebookOffersView.class }, { R.id.my_profile, MyProfileView.class },
				{ R.id.settings_btn, MyProfileView.class } };
		for (Object[] item : items) {
			main.findViewById((Integer) item[0]).performClick();
			assertEquals(item[1], tab(main).getClass());
		}
		assertTrue(MyProfileView.isFromSettings);
		// The flag is static and would otherwise carry over into later tests.
		MyProfileView.isFromSettings = false;
	}

	@Test
	public void badgesShowTheServerCountsAndOpeningNotificationsClearsItsBadge() throws Exception {
		// The seed rows are three follow notifications for the user, plus one claim and one like
		// by a user the signed-in user follows.
		try (Statement st = server.db().createStatement()) {
			for (int i = 0; i < 3; i++)
				st.execute("INSERT INTO sz_notification(fb_id, type, action, target_id, actor_id) VALUES('100001', 'USER', 'FOLLOW', 'F100001', '100002')");
			st.execute("INSERT INTO sz_follow(follower, followee) VALUES('100001', '100002')");
			st.execute("INSERT INTO sz_claim(fb_id, offer_id) VALUES('100002', '5001')");
			st.execute("INSERT INTO sz_like(fb_id, offer_id) VALUES('100002', '5002')");
		}
		SelletraController main = open();
		// The main badge is 5, which is the 3 notifications plus the 2 shopping-wall actions.
		// Opening the notifications tab clears its 3, so the main badge falls to 2.
		waitFor("the badges", () -> "5".equals(text(main, R.id.main_badge)));
		assertEquals("3", text(main, R.id.notification_badge));
		assertEquals("2", text(main, R.id.shopping_wall_badge));
		assertEquals(View.VISIBLE, main.findViewById(R.id.notification_badge).getVisibility());

		main.findViewById(R.id.notification_btn).performClick();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.notification_badge).getVisibility());
		assertEquals("2", text(main, R.id.main_badge));
	}

	@Test
	public void sendsTheLocationToTheServer() throws Exception {
		ActivityController<SelletraController> main = Robolectric.buildActivity(SelletraController.class, signIn());
		// The GPS fix has to exist before setup runs. So the activity is built first, given a
		// location, and only then created.
		gpsAtSeedPoint(main.get());
		main.setup();
		// The server stores doubles, so -74.0060 reads back as -74.006.
		waitFor("the location on the server", () -> "40.7128,-74.006".equals(userLocation()));
	}

	@Test
	public void aSecondBackExits() {
		SelletraController main = open();
		// The first back only shows a toast and leaves the activity open.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals("Press back again to exit.",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void leavingTheMainScreenEndsItsLocationUpdatesAndBadgeTimer() {
		ActivityController<SelletraController> main = Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		LocationManager manager = (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
		// Setup registers two location listeners, and both must be gone after destroy.
		assertEquals(2, shadowOf(manager).getLocationUpdateListeners().size());
		Timer badges = ReflectionHelpers.getField(main.get(), "badgesTimer");
		main.pause().stop().destroy();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		// Timer.schedule throws IllegalStateException once a timer is cancelled. That exception is
		// how the test sees that the badge timer was stopped.
		assertThrows("a cancelled timer", IllegalStateException.class, () -> badges.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void aSearchPointSavedWithNoStoredUserIsNotRead() {
		Intent main = signIn();
		// A search point is saved under the user id, and then the stored user is removed. With no
		// user the point cannot be looked up, so ConstantData.LAT and ConstantData.LNG stay at 0.
		SZSharedPreferences.putUserLat("search-lat", "F100001", 40.7128);
		SZSharedPreferences.putUserLng("search-lng", "F100001", -74.0060);
		SZSharedPreferences.putSelletraUser("selletra-user", null);
		Robolectric.buildActivity(SelletraController.class, main).setup();
		assertEquals(0.0, ConstantData.LAT, 0);
		assertEquals(0.0, ConstantData.LNG, 0);
	}

	private static SelletraController open() {
		return Robolectric.buildActivity(SelletraController.class, signIn()).setup().get();
	}

	private static Activity tab(SelletraController main) {
		// Tabs are child activities of a LocalActivityManager; the current child is the selected
		// tab.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String userLocation() {
		try (ResultSet rs = server.db().createStatement().executeQuery("SELECT lat, lng FROM sz_user WHERE fb_id = '100001'")) {
			// Returns null while the user row is missing or has no latitude yet, which keeps
			// waitFor polling. Otherwise it returns lat and lng joined by a comma.
			return rs.next() && rs.getObject(1) != null ? rs.getDouble(1) + "," + rs.getDouble(2) : null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
