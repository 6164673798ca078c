/*
 * Checks the post details screen both from a seeded store and with posts whose store the server
 * does not know. It borrows the store test's helpers to open the store list, catch the started
 * intent, and read row texts.
 */
package com.selletra.android.details.posts;

import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.nextStarted;
import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.openStore;
import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.row;
import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.selletra.android.AppTestBase;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;

public class PostDetailsViewTest extends AppTestBase {

	@Test
	public void aStorePostOpensWithItsTextAndComments() {
		ListView store = openStore("201", false);
		// The second row of the store's list is tapped to start the post screen. Its intent is
		// then caught and used to build that screen.
		row(store, 1).performClick();
		PostDetailsView post = Robolectric.buildActivity(PostDetailsView.class, nextStarted(PostDetailsView.class)).setup().get();
		ListView list = (ListView) post.findViewById(R.id.facebook_offers_details_list);
		waitFor("the post", () -> list.getAdapter() != null);
		assertEquals("Fresh tiramisu today", text(row(list, 0), R.id.offer_name));
		// The post row appears before its comments, which load separately, so the test waits for
		// more than one row.
		waitFor("the comments", () -> list.getAdapter().getCount() > 1);
		assertEquals("Looks delicious", text(row(list, 1), R.id.comment_message));
	}

	@Test
	public void aPostOfAStoreTheServerDoesNotKnowShowsWithoutItsPlaceOrAsAnError() {
		// Builds the signed-in main screen that the post screen expects to exist.
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		FacebookPage deli = new FacebookPage();
		deli.setName("Corner Deli");
		// no device location and no fixed center: the post keeps its page without a place
		ListView list = open(new Intent().putExtra("facebook-offers", unknownStorePost(deli)));
		assertEquals("Soup of the day", text(row(list, 0), R.id.offer_name));
		assertEquals("Corner Deli", text(row(list, 0), R.id.page_location));
		// with no page at all there is no name to search the place by
		assertTrue(open(new Intent().putExtra("facebook-offers", unknownStorePost(null))).getAdapter() instanceof ErrorConnectionAdapter);
	}

	/**
	 * Owner 299 and post 9901 are not in the seed, so the screen cannot look the store up by id.
	 */
	private static FacebookPost unknownStorePost(FacebookPage from) {
		FacebookPost post = new FacebookPost();
		post.setFacebookId("9901");
		post.setOwnerFacebookId("299");
		post.setTitle("Soup of the day");
		post.setCreatedTime(new Date());
		post.setFrom(from);
		return post;
	}

	/**
	 * Waits only until the list has an adapter. That adapter may be the post's own or the error
	 * adapter.
	 */
	private static ListView open(Intent intent) {
		PostDetailsView post = Robolectric.buildActivity(PostDetailsView.class, intent).setup().get();
		ListView list = (ListView) post.findViewById(R.id.facebook_offers_details_list);
		waitFor("the post", () -> list.getAdapter() != null);
		return list;
	}
}
