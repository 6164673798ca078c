/*
 * Exercises the nearby-offers tab with Robolectric against the test server's database. Each test
 * signs in, may store a search point in shared preferences, starts the main controller and takes
 * its first tab, then waits until the list adapter holds real results. The rows and row helpers
 * build each adapter position as a fresh view with no layout pass, so assertions read titles and
 * "+n" badges straight from the views. Database checks go through count, and tests that expect a
 * started activity empty the started-intent queue first, so the next intent read is the one their
 * click produced.
 */
package com.selletra.android.nearby.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.selletra.android.AppTestBase;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.NearbyFacebookOffersAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.SZSharedPreferences;

public class NearbyFacebookOffersViewTest extends AppTestBase {

	@Test
	public void theListShowsOneRowPerNearbyStoreWithItsLiveOffers() {
		// Seven offers yield six rows: each store gets one row, and the coffee store's second
		// offer shows only as the "+1" badge on its row.
		ListView list = nearbyList(openNearby(true));
		assertEquals("[Free dessert with any main course, Second coffee free +1, 20% off all jeans, "
				+ "Half-price haircut on Tuesdays, Free entry on Friday evenings, 3 books for the price of 2]", rows(list).toString());
		// the feedback: the 7 offers found at the search point, and a branch's offer reported under its parent page
		waitFor("the statistics and places feedback", () -> count("SELECT COUNT(*) FROM sz_statistics WHERE fb_id = '100001' AND offers_count = 7 AND ABS(lat - 40.7128) < 0.0001") > 0
				&& count("SELECT COUNT(*) FROM sz_places_offers WHERE fb_id = '100001' AND page_id = '210'") > 0);
		// Pages 211 and 290 must stay out of the places feedback; with the check above, only page
		// 210 is reported for the offers found at this point.
		assertEquals(0, count("SELECT COUNT(*) FROM sz_places_offers WHERE page_id IN ('211', '290')"));
	}

	@Test
	public void categoriesAndRowsOpenTheirScreens() {
		Activity nearby = openNearby(true);
		ListView list = nearbyList(nearby);
		// Each category button filters the same ListView in place, so the same list object is read
		// again after every click.
		nearby.findViewById(R.id.shop).performClick();
		assertEquals("[20% off all jeans, 3 books for the price of 2]", rows(list).toString());
		nearby.findViewById(R.id.services).performClick();
		assertEquals("[Half-price haircut on Tuesdays]", rows(list).toString());
		nearby.findViewById(R.id.other).performClick();
		assertEquals("[Free entry on Friday evenings]", rows(list).toString());
		// Switching back to eats shows that filtering starts again from the full result set rather
		// than narrowing the previous category's rows.
		nearby.findViewById(R.id.eats).performClick();
		assertEquals("[Free dessert with any main course, Second coffee free +1]", rows(list).toString());

		// Intents left over from opening the screens are dropped, so nextStartedActivity sees only
		// the intent from the click below.
		drainStartedActivities();
		// Tapping an offer title opens the offer details and passes the whole offer serialized
		// under "facebook-offers".
		row(list, 0).findViewById(R.id.offer_name).performClick();
		Intent details = nextStartedActivity("the offer details");
		assertEquals(OfferDetailsView.class.getName(), details.getComponent().getClassName());
		assertEquals("5001", ((FacebookOffer) details.getSerializableExtra("facebook-offers")).getFacebookId());

		// Tapping the "+n" badge opens the store with both the page id and the serialized page,
		// and asks it to show its offers.
		row(list, 1).findViewById(R.id.number_of_offers).performClick();
		Intent store = nextStartedActivity("the store details");
		assertEquals(StoreDetailsView.class.getName(), store.getComponent().getClassName());
		assertEquals("202", store.getStringExtra("pageId"));
		assertEquals("202", ((FacebookPage) store.getSerializableExtra("facebook-page")).getFacebookId());
		assertTrue(store.getBooleanExtra("showOffers", false));
	}

	@Test
	public void aKeywordSearchFindsTheOffersOfTheMatchingPageOrSaysNoneFound() {
		Activity nearby = openNearby(true);
		drainStartedActivities();
		nearby.findViewById(R.id.search).performClick();
		Intent intent = nextStartedActivity("the offer search");
		// The search screen is built from the very intent the click started, so it receives
		// whatever extras the nearby screen put on it.
		Activity search = Robolectric.buildActivity(NearbyFacebookOffersSearchView.class, intent).setup().get();
		ListView list = search.findViewById(R.id.nearby_offers_search_list);

		search("napoli", search);
		// The adapter type is the signal that the result arrived, since a different adapter may be
		// set while the search runs.
		waitFor("the search result", () -> list.getAdapter() instanceof NearbyFacebookOffersAdapter);
		assertEquals("[Free dessert with any main course]", rows(list).toString());

		search("submarine", search);
		// A keyword that matches no page still gives one row, a message row whose text rows reads
		// from msg_textView.
		waitFor("the empty search result", () -> rows(list).toString().equals("[No Offers found]"));
	}

	@Test
	public void withNoLocationTheErrorRowShows() {
		// With the controller's static location cleared and no search point saved
		// (openNearby(false) stores none), the screen has no point to search from and shows the
		// error row.
		ReflectionHelpers.setStaticField(SelletraController.class, "location", null);
		ListView list = openNearby(false).findViewById(R.id.nearby_facebook_offers_list);
		waitFor("the error row", () -> list.getAdapter() instanceof ErrorConnectionAdapter);
	}

	@Test
	public void theNearbyOffersScreenOpensWithItsTwoTabs() {
		signIn();
		NearbyOffersView tabs = Robolectric.buildActivity(NearbyOffersView.class).setup().get();
		assertEquals(2, tabs.getTabWidget().getTabCount());
		// The first tab is labelled "By Location" and its activity is the one the tab host
		// currently shows.
		assertEquals("By Location", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof NearbyFacebookOffersView);
		// The second tab's title is drawn in header_color.
		assertEquals(tabs.getResources().getColor(R.color.header_color),
				((TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).getCurrentTextColor());
	}

	@Test
	public void onItsOwnTheListShowsItsRowsAndFinishesOnBack() {
		// Opening the main screen first signs in and stores the search point that the standalone
		// activity then reads.
		openNearby(true);
		NearbyFacebookOffersView alone = Robolectric.buildActivity(NearbyFacebookOffersView.class).setup().get();
		ListView list = nearbyList(alone);
		// A child count above zero proves the rows were laid out, not only that an adapter was
		// set.
		waitFor("the rows laid out", () -> list.getChildCount() > 0);
		alone.onBackPressed();
		assertTrue(alone.isFinishing());
	}

	@Test
	public void anOfferFoundOnlyByADeeperLevelFillsTheEmptyList() throws Exception {
		// 21 partner stores north of 40,-100, where the places search finds nothing; the server lists
		// them 20 a page, nearest first, level 1 asking page 1 and level 2 page 2: only the farthest has an offer
		try (Statement st = server.db().createStatement();
				PreparedStatement store = server.db().prepareStatement("INSERT INTO sz_store(page_id, name, latitude, longitude) VALUES(?, ?, ?, -100)")) {
			// Store i sits at latitude 40 + i × 0.001, so store 1 is at 40.001 and store 21, the
			// only one with an offer, is at 40.021, last in nearest-first order and alone on the
			// server's second page.
			for (int i = 1; i <= 21; i++) {
				store.setString(1, String.valueOf(900 + i));
				store.setString(2, "Store " + i);
				store.setDouble(3, 40 + i * 0.001);
				store.execute();
			}
			// Page 921 copies page 201's other columns but takes a new name and a location
			// matching store 21's coordinates.
			st.execute("INSERT INTO page SELECT 921, NULL, 'Prairie Cafe', type, 5, phone, 0, pic, description, "
					+ "JSON '{\"latitude\":\"40.021\",\"longitude\":\"-100\"}', NULL FROM page WHERE page_id = 201");
			// Offer 5901 copies offer 5001's columns and attaches the copy to page 921 under a new
			// title.
			st.execute("INSERT INTO offer SELECT 5901, 921, 'Free refill', image_url, created_time, expiration_time, terms, claim_limit FROM offer WHERE id = 5001");
		}
		ListView list = openNearby(new double[] { 40.0, -100.0 }).findViewById(R.id.nearby_facebook_offers_list);
		// The list ends up holding only the offer from store 21, which a search stopping at the
		// first page of 20 stores would not reach.
		waitFor("the offer of level 2", () -> list.getAdapter() != null && rows(list).toString().equals("[Free refill]"));
	}

	@Test
	public void aRefreshWhileTheSearchRunsCancelsItAndCountsEachOfferOnce() {
		Activity nearby = openNearby(true);
		// The static field holds the running load task; it is read before the refresh so the test
		// can check that this first task got cancelled.
		NearbyFacebookOffersView.GetNearbyFacebookOffers first = NearbyFacebookOffersView.getNearbyFacebookOffers;
		nearby.findViewById(R.id.refresh).performClick();
		assertTrue(first.isCancelled());
		ListView list = nearbyList(nearby);
		// Letting background work and the main looper finish makes the replacement task deliver
		// its result before the counts are read.
		settle();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Six rows and a total of "(7)" show that the cancelled run added neither rows nor offers
		// to the count.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("(7)", ((TextView) nearby.findViewById(R.id.all_count)).getText().toString());
	}

	@Test
	public void aRecycledRowTakesTheDistanceAndStoreLinkOfItsOwnOffer() {
		ListView list = nearbyList(openNearby(true));
		ListAdapter adapter = list.getAdapter();
		((FacebookOffer) adapter.getItem(0)).getFrom().setLocation(null);
		// A row built for position 1 is then rebound to position 0, which shows whether values
		// from position 1 linger in the recycled view.
		View row = adapter.getView(1, null, list);
		adapter.getView(0, row, list);
		drainStartedActivities();
		row.findViewById(R.id.page_name).performClick();
		// No activity starts, so the store link from position 1 was cleared when the row was
		// rebound to an offer with no location.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		adapter.getView(1, row, list);
		// Rebinding to position 1 must make the distance visible again after position 0 hid it.
		assertEquals(View.VISIBLE, row.findViewById(R.id.page_distance).getVisibility());
	}

	@Test
	public void recentOffersComeNewestFirst() {
		signIn();
		// The search class is called directly with the "Recent" category at the seed point and
		// page 1.
		List<FacebookOffer> offers = new NearbyFacebookOffersSearch().getNearbyFacebookOffers("Recent", null, 40.7128, -74.0060, 1, 0, 100);
		assertTrue(offers.size() > 3);
		for (int i = 1; i < offers.size(); i++)
			assertFalse(offers.get(i).getCreatedTime().after(offers.get(i - 1).getCreatedTime()));
	}

	private static Activity openNearby(boolean located) {
		// true maps to the seed point 40.7128, -74.0060; false passes null, so no search point is
		// stored.
		return openNearby(located ? new double[] { 40.7128, -74.0060 } : null);
	}

	/** Signs in, saves the search point (or none) and opens the main screen; returns its first tab. */
	private static Activity openNearby(double[] point) {
		Intent main = signIn();
		if (point != null) {
			// The search point is saved under keys tied to the signed-in user's id, so the user
			// record must be stored by signIn before this runs.
			String user = SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId();
			SZSharedPreferences.putUserLat("search-lat", user, point[0]);
			SZSharedPreferences.putUserLng("search-lng", user, point[1]);
		}
		SelletraController controller = Robolectric.buildActivity(SelletraController.class, main).setup().get();
		// The controller hosts its tabs through a LocalActivityManager, and the current activity
		// right after setup is the first tab.
		Activity tab = controller.getLocalActivityManager().getCurrentActivity();
		assertTrue("the first tab: " + tab, tab instanceof NearbyFacebookOffersView);
		return tab;
	}

	private static ListView nearbyList(Activity nearby) {
		ListView list = nearby.findViewById(R.id.nearby_facebook_offers_list);
		// The "empty-offer-cell" item is a placeholder row; waiting past it ensures the adapter
		// holds real offers.
		waitFor("the nearby offers", () -> list.getAdapter() instanceof NearbyFacebookOffersAdapter
				&& !((FacebookOffer) list.getAdapter().getItem(0)).getId().equals("empty-offer-cell"));
		return list;
	}

	private static void search(String keyword, Activity search) {
		EditText text = search.findViewById(R.id.offers_search_text);
		text.setText(keyword);
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static View row(ListView list, int position) {
		// Passing no convertView builds a new row each time, so the rows read never share state
		// through recycling.
		return list.getAdapter().getView(position, null, list);
	}

	/** Each row as the list draws it: the offer title, then the "+n" badge when the store has more offers. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = row(list, i);
			// Message rows have no offer_name view, so the title falls back to msg_textView; this
			// is how "No Offers found" gets read.
			TextView title = row.findViewById(row.findViewById(R.id.offer_name) != null ? R.id.offer_name : R.id.msg_textView);
			TextView more = row.findViewById(R.id.number_of_offers);
			// A store with a second offer reads as "Second coffee free +1"; an empty or missing
			// badge adds nothing.
			rows.add(title.getText() + (more == null || more.getText().length() == 0 ? "" : " " + more.getText()));
		}
		return rows;
	}

	private static int count(String sql) {
		// Only the first column of the first row is read; any SQL failure becomes a
		// RuntimeException so the waitFor lambdas can call count.
		try (ResultSet rs = server.db().createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void drainStartedActivities() {
		// Each call removes one queued intent, and the loop stops once the queue is empty.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}
}
