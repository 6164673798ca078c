/*
 * Tests the claimed-offers tab. Claims are made on the test server with callAs before claimed
 * opens the tab and waits for its adapter, and titles reads each row's offer_name, skipping rows
 * without one such as the load-more row. The filter, paging and removal are driven through the
 * views, and count confirms the database afterwards.
 */
package com.selletra.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.selletra.android.AppTestBase;

public class ClaimedFacebookOffersViewTest extends AppTestBase {

	@Test
	public void listsTheUsersClaimedOffers() throws Exception {
		callAs(TOKEN, "POST", "/offers/fb/5001/claims", "{}");
		callAs(TOKEN, "POST", "/offers/fb/5004/claims", "{}");
		// The claim made by another user must not appear, so the list holds only the two own
		// claims.
		callAs("token-bob", "POST", "/offers/fb/5005/claims", "{}");
		List<String> titles = titles(claimed());
		assertEquals(2, titles.size());
		assertTrue(titles.contains("Free dessert with any main course"));
		assertTrue(titles.contains("Half-price haircut on Tuesdays"));
	}

	@Test
	public void theExpiringFilterShowsOnlyOffersExpiringSoon() throws Exception {
		for (String offer : new String[] { "5001", "5004", "5007" })
			callAs(TOKEN, "POST", "/offers/fb/" + offer + "/claims", "{}");
		ListView list = claimed();
		ClaimedFacebookOffersView view = (ClaimedFacebookOffersView) list.getContext();
		view.findViewById(R.id.filter).performClick();
		ListView filter = (ListView) view.findViewById(R.id.filterList);
		// Item 1 of the filter list is the Expiring choice; of the three claims, two are expected
		// to expire soon.
		filter.performItemClick(filter.getChildAt(1), 1, 1);
		waitFor("the expiring offers", () -> list.getAdapter().getCount() == 2);
		List<String> titles = titles(list);
		assertTrue(titles.contains("Free dessert with any main course"));
		assertTrue(titles.contains("Second coffee free"));
		assertEquals("Expiring", ((TextView) view.findViewById(R.id.filter)).getText().toString());
		// filterId is static and outlives the activity, so it is reset to keep later tests
		// unfiltered.
		ClaimedFacebookOffersView.filterId = 0;
	}

	@Test
	public void theLoadMoreRowBringsTheNextPage() throws Exception {
		actOnNewOffers("claims", 22);
		ListView list = claimed();
		// The seed's claim plus 22 new ones make 23; the first page shows 21 rows, 20 offers and
		// the load-more row at position 20.
		assertEquals(21, list.getAdapter().getCount());
		list.getAdapter().getView(20, null, list); // the load-more row is drawn twice before its page comes
		// Selecting the load-more row asks for the next page; settling and a final trivial wait
		// let any late page land before the count and the check for duplicate titles.
		list.setSelection(20);
		waitFor("the second page", () -> list.getAdapter().getCount() >= 22);
		settle();
		waitFor("the last results", () -> true);
		assertEquals("the seed's claim and 22 deals", 23, list.getAdapter().getCount());
		List<String> titles = titles(list);
		assertTrue(titles.toString(), titles.contains("Deal 1"));
		assertEquals(titles.toString(), titles.size(), new java.util.HashSet<String>(titles).size());
	}

	@Test
	public void aLongPressAndConfirmRemovesTheClaim() throws Exception {
		// Offer 5001 is claimed through the Facebook claims endpoint and 5004 through the server's
		// own claim call.
		callAs(TOKEN, "POST", "/utils/facebook/claims", "[{\"facebookId\":\"5001\"}]");
		callAs(TOKEN, "POST", "/offers/fb/5004/claims", "{}");
		ListView list = claimed();
		// Laying the list out gives it child views, which the loop searches until the haircut
		// offer's row is found.
		layOut(list);
		View row = null;
		for (int i = 0; row == null; i++) {
			View r = list.getChildAt(i);
			if ("Half-price haircut on Tuesdays".equals(((TextView) r.findViewById(R.id.offer_name)).getText().toString()))
				row = r;
		}
		row.performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_delete_offer).performClick();
		waitFor("the removal", () -> list.getAdapter().getCount() == 1);
		// Removing a server claim deletes its row, leaving the list with one offer.
		assertEquals(0, count("SELECT COUNT(*) FROM sz_claim WHERE fb_id = '100001' AND offer_id = '5004'"));
		assertFalse(titles(list).contains("Half-price haircut on Tuesdays"));
		// a claim made on Facebook leaves the list with no call to the server
		layOut(list);
		list.getChildAt(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_offer).performClick();
		assertFalse(titles(list).contains("Free dessert with any main course"));
		// The Facebook claim's database row is still there after it leaves the list.
		assertEquals(1, count("SELECT COUNT(*) FROM sz_claim WHERE fb_id = '100001' AND offer_id = '5001'"));
	}

	/** Lays the list out tall enough to draw every row, as scrolling to its end would. */
	private static void layOut(ListView list) {
		// An exact 480 by 20000 pixel layout is tall enough that every row becomes a child view.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
	}

	private static int count(String sql) throws Exception {
		// Unlike FacebookFriendsViewTest.count, SQL errors here propagate as checked exceptions to
		// the test.
		try (java.sql.ResultSet rs = server.db().createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static ListView claimed() {
		// The tab opened is expected to be a ClaimedFacebookOffersView; the wait only checks that
		// its adapter exists, not that rows have loaded.
		ClaimedFacebookOffersView view = (ClaimedFacebookOffersView) openTab(R.id.claimed_offer_btn);
		ListView list = (ListView) view.findViewById(R.id.claimed_facebook_offers_list);
		waitFor("the claimed offers", () -> list.getAdapter() != null);
		return list;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.offer_name);
			if (text != null)
				titles.add(text.getText().toString());
		}
		return titles;
	}
}
