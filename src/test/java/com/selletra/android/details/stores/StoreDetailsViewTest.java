/*
 * Covers the older store screens (StoreDetailsView, StoreOffersView, StorePostsView). The tests
 * open the merged store screen only to obtain a loaded FacebookPage, then pass it as the
 * "facebook-page" extra that these screens take. Rows are checked through the merged test's static
 * row and text helpers.
 */
package com.selletra.android.details.stores;

import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.openStore;
import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.row;
import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.selletra.android.AppTestBase;
import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.listadapter.StoreOffersPostsAdapter;
import com.selletra.android.main.R;

public class StoreDetailsViewTest extends AppTestBase {

	@Test
	public void theLegacyStoreScreensOpenWithAFacebookPage() {
		StoreOffersPostsAdapter store = (StoreOffersPostsAdapter) openStore("201", true).getAdapter();
		// The test waits for more than one post, so that a preloaded list remains after the first
		// entry is dropped below.
		waitFor("the store's posts", () -> store.getFacebookPosts().size() > 1);
		Intent intent = new Intent().putExtra("facebook-page", store.getStoreFacebookPage());

		StoreDetailsView details = Robolectric.buildActivity(StoreDetailsView.class, intent).setup().get();
		assertEquals("Bella Napoli Restaurant", ((TextView) details.findViewById(R.id.store_name)).getText().toString());
		// The map is fetched in the background, so the test waits until a bitmap has replaced the
		// placeholder.
		waitFor("the static map", () -> ((ImageView) details.findViewById(R.id.map_img)).getDrawable() instanceof BitmapDrawable);

		ListView offers = list(Robolectric.buildActivity(StoreOffersView.class, intent).setup().get());
		waitFor("the offers", () -> offers.getAdapter() != null);
		// Row 0 is the store header, so the first offer is in row 1.
		assertEquals("Free dessert with any main course", text(row(offers, 1), R.id.offer_name));

		// Copying into an ArrayList makes the list Serializable for putExtra, which a subList view
		// does not offer.
		ArrayList<FacebookPost> preloaded = new ArrayList<FacebookPost>(store.getFacebookPosts().subList(1, store.getFacebookPosts().size()));
		ListView posts = list(Robolectric.buildActivity(StorePostsView.class, intent.putExtra("list-store-posts", preloaded)).setup().get());
		waitFor("the posts", () -> posts.getAdapter() != null);
		assertEquals("Fresh tiramisu today", text(row(posts, 1), R.id.offer_name));
	}

	@Test
	public void aStoreWithNoOffersKeepsItsHeaderAboveTheNoOffersRow() throws Exception {
		StoreOffersPostsAdapter store = (StoreOffersPostsAdapter) openStore("201", true).getAdapter();
		// The store's offers are deleted after its page has loaded, so only the offers screen sees
		// an empty store.
		server.db().createStatement().execute("DELETE FROM offer WHERE owner_id = 201");
		Intent intent = new Intent().putExtra("facebook-page", store.getStoreFacebookPage());
		ListView offers = list(Robolectric.buildActivity(StoreOffersView.class, intent).setup().get());
		waitFor("the offers", () -> offers.getAdapter() != null);
		// Two rows: the store header stays, followed by the no-offers placeholder.
		assertEquals(2, offers.getAdapter().getCount());
		assertEquals("Bella Napoli Restaurant", text(row(offers, 0), R.id.page_name));
		assertEquals("No offers for this store", text(row(offers, 1), R.id.msg_textView));
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.facebook_store_detials_list);
	}
}
