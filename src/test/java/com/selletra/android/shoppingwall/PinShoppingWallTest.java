/*
 * Tests the shopping wall tab, which shows what followed users claimed, liked and shared. Each
 * test posts actions as other users, may follow one of them, then opens the tab and waits for the
 * grid adapter. find walks the view tree collecting every view with a given id, item climbs from a
 * matching page_name text up to the ancestor that holds iteam_photo, and text reads one TextView
 * of that item.
 */
package com.selletra.android.shoppingwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.huewu.pla.lib.MultiColumnListView;
import com.selletra.android.AppTestBase;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.PinShoppingWallItem;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.listadapter.PinShoppingWallAdapter;
import com.selletra.android.main.R;
import com.selletra.android.utils.SZSharedPreferences;

public class PinShoppingWallTest extends AppTestBase {

	@Test
	public void showsWhatFollowedUsersClaimedLikedAndSharedAndOpensTheOffer() throws Exception {
		callAs("token-bob", "POST", "/offers/fb/5002/claims", "{}");
		callAs("token-bob", "POST", "/offers/fb/5002/likes", "{}");
		callAs("token-bob", "POST", "/offers/fb/5004/shares", "{}");
		callAs("token-carol", "POST", "/offers/fb/5005/claims", "{}");
		// Only one of the two acting users is followed, so the claim by the other user does not
		// reach the wall.
		assertEquals(200, callAs(TOKEN, "POST", "/followings/100002", null));
		PinShoppingWall wall = (PinShoppingWall) openTab(R.id.shopping_wall_btn);
		MultiColumnListView grid = (MultiColumnListView) wall.findViewById(R.id.shopping_wall);
		waitFor("the wall", () -> grid.getAdapter() != null);

		List<View> items = new ArrayList<View>();
		find(grid, R.id.iteam_photo, items);
		// One photo view per adapter item shows that no item was drawn twice or left out.
		assertEquals("one view per item", grid.getAdapter().getCount(), items.size());
		// Two items: the claim and like on offer 5002 form one item, and the share on offer 5004
		// forms the other.
		assertEquals(2, items.size());
		View jeans = item(grid, "20% off all jeans"), haircut = item(grid, "Half-price haircut on Tuesdays");
		assertEquals("1 save", text(jeans, R.id.claimes_count));
		assertEquals("1 like", text(jeans, R.id.likes_count));
		// An item with no shares hides its shares layout entirely.
		assertEquals(View.GONE, jeans.findViewById(R.id.shares_layout).getVisibility());
		assertEquals("1 share", text(haircut, R.id.shares_count));

		// Tapping an item's photo opens that item's offer with the offer serialized under
		// "facebook-offers".
		haircut.findViewById(R.id.iteam_photo).performClick();
		Intent offer = nextStartedActivity("the offer");
		assertEquals(OfferDetailsView.class.getName(), offer.getComponent().getClassName());
		assertEquals("5004", ((FacebookOffer) offer.getSerializableExtra("facebook-offers")).getFacebookId());
	}

	@Test
	public void withNobodyFollowedTheEmptyContainerShows() {
		PinShoppingWall wall = (PinShoppingWall) openTab(R.id.shopping_wall_btn);
		// With no followed users, only the empty container shows and the data container stays
		// hidden.
		waitFor("the empty wall", () -> wall.findViewById(R.id.emptyContainer).getVisibility() == View.VISIBLE);
		assertFalse(wall.findViewById(R.id.dataContainer).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theLoadMoreCellFetchesEachPageOnce() throws Exception {
		for (int i = 1; i <= 41; i++)
			callAs("token-bob", "POST", "/offers/fb/" + (6000 + i) + "/claims", "{\"title\":\"Deal " + i + "\",\"ownerFacebookId\":\"240\"}");
		assertEquals(200, callAs(TOKEN, "POST", "/followings/100002", null));
		PinShoppingWall wall = (PinShoppingWall) openTab(R.id.shopping_wall_btn);
		MultiColumnListView grid = (MultiColumnListView) wall.findViewById(R.id.shopping_wall);
		// The real screen must load all 41 items across its pages.
		waitFor("the wall", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 41);
		// the first page again, drawn twice before the second page comes
		ArrayList<PinShoppingWallItem> firstPage = new ArrayList<PinShoppingWallItem>();
		for (int i = 0; i < 20; i++)
			firstPage.add((PinShoppingWallItem) grid.getAdapter().getItem(i));
		firstPage.add(new PinShoppingWallItem());
		// Index 20 becomes the load-more cell, the item that asks the adapter for the next page
		// when drawn.
		firstPage.get(20).setOfferFbId("load-more-data-cell");
		PinShoppingWallAdapter adapter = new PinShoppingWallAdapter(wall, wall, firstPage, "F100001");
		// With the page number set to 2, drawing the load-more cell fetches what follows the first
		// 20 items.
		adapter.setPageNumber(2);
		grid.setAdapter(adapter);
		// The load-more cell is drawn once here and again when the grid lays out the new adapter,
		// so the same fetch is asked for twice.
		adapter.getView(20, null, grid);
		waitFor("the third page", () -> adapter.getCount() >= 41);
		settle();
		waitFor("the last results", () -> true);
		Set<String> offers = new HashSet<String>();
		// The set is built from firstPage itself, so the test expects the adapter to append the
		// fetched items into the list it was given.
		for (PinShoppingWallItem item : firstPage)
			offers.add(item.getOfferFbId());
		assertEquals(41, adapter.getCount());
		// Forty-one items with 41 distinct ids show that each page was added once despite the
		// repeated load-more draws.
		assertEquals(41, offers.size());
	}

	@Test
	public void withNoStoredUserRefreshLoadsNothing() {
		signIn();
		SZSharedPreferences.putSelletraUser("selletra-user", null);
		PinShoppingWall wall = Robolectric.buildActivity(PinShoppingWall.class).setup().get();
		PinShoppingWall.getShoppingWall = null;
		// With no stored user, the refresh click starts no task, so the static task stays null.
		wall.findViewById(R.id.refresh).performClick();
		assertNull(PinShoppingWall.getShoppingWall);
	}

	private static View item(View grid, String title) {
		List<View> names = new ArrayList<View>();
		find(grid, R.id.page_name, names);
		for (View name : names) {
			if (((TextView) name).getText().toString().equals(title)) {
				View item = name;
				// The climb ends at the first ancestor that contains an iteam_photo view, taken as
				// the item's own cell.
				while (item.findViewById(R.id.iteam_photo) == null)
					item = (View) item.getParent();
				return item;
			}
		}
		throw new AssertionError("no item " + title);
	}

	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	private static void find(View view, int id, List<View> found) {
		// The view itself is checked before its children, so matches come back in tree order.
		if (view.getId() == id)
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), id, found);
	}
}
